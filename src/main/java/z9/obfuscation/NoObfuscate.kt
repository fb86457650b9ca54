package z9.obfuscation

enum class NoObfuscateReason {
    /**
     * The class is found by its name through reflection.
     */
    REFLECTION,
}

/**
 * Keeps the name of a class that is looked up by name.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class NoObfuscate(val reason: NoObfuscateReason)
