/*
 * A marker interface for App Check sources with no members.
 */
package appcheckapi

interface AppCheckSource
