/*
 * Empty final class whose private constructor prevents creating any instance.
 */
package net.evnenex.facebetter;

public final class R_2 {
	private R_2() {}
}
