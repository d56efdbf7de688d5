/*
 * An empty marker interface that InstallationsClient extends.
 */
package fis

interface InstallationsApi
