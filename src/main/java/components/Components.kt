/*
 * Dependency-injection contracts: keys, a container that resolves them, and creators built from
 * it.
 */
package components

// Names a component a container can give.
interface QualifiedKey

fun interface DependencyContainer {
    fun get(key: QualifiedKey): Any?
}

// Builds a component from a container.
interface InstanceCreator {
    fun create(container: DependencyContainer): Any
}
