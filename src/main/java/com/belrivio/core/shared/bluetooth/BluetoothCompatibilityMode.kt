package com.belrivio.core.shared.bluetooth

/**
 * Defines possible BT compatibility modes.
 * @param canChange Can the mode still be changed?
 * @param isActive Is the given compatibility mode to be used?
 */
enum class BluetoothCompatibilityMode(val canChange: Boolean, val isActive: Boolean) {
	/**
	 * Only ACTIVATED and DISABLED may still be switched. The whitelist, blacklist and unsupported
	 * modes are fixed.
	 */
	ACTIVE_WHITELIST(false, true),

	ACTIVATED(true, true),

	DISABLED(true, false),

	DISABLED_BLACKLIST(false, false),

	UNSUPPORTED(false, false);
}
