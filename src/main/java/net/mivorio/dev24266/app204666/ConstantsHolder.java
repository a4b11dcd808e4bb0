/*
 * Holds one ConstantsBase, created when this holder class first initializes.
 */
package net.mivorio.dev24266.app204666;

final class ConstantsHolder {

	public static final ConstantsBase instance = new ConstantsBase();
}
