/*
 * Operation descriptors: three carry an integer type and one carries nothing.
 */
package shared

class StepOperation(@JvmField val type: Int)

class TransformOperation(@JvmField val type: Int)

class ConvertOperation(@JvmField val type: Int)

class DefaultOperation
