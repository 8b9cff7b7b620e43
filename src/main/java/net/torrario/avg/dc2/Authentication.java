package net.torrario.avg.dc2;

/**
 * Purchase state. No purchase flow exists in this code, so nothing in the program sets bought: it
 * stays false (unpaid) unless a test's own call sets it.
 */
class Authentication {
	/**
	 * Read each time a row is built, so a change shows at once.
	 */
	boolean bought;
}
