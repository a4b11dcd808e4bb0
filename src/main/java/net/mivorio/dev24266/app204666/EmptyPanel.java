package net.mivorio.dev24266.app204666;

/**
 * <p>
 * Content fragment that adds nothing to its base class.
 * </p>
 */
public final class EmptyPanel extends BaseContentFragment {

}
