/*
 * A marker interface that declares no members.
 */
package dispatch

interface BackgroundContext
