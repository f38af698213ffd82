package tech.pelvalix.shared

/**
 * What an operation checks for.
 */
enum class Type {
    ROOT,
    EMULATOR,
    CLONED_APPS,
    VIRTUAL_CONTAINER,
    MULTIPLE_ACCOUNTS,
    VPN,
    MIRRORING,
    LOCATION_SPOOFING,
    TAMPER
}
