/*
 * Option key strings for target name and I/O executor settings.
 */
package config

object TargetOptions {
    const val OPTION_TARGET_NAME = "target.name"
}

object ExecutorOptions {
    const val OPTION_IO_EXECUTOR = "executor.io"
}
