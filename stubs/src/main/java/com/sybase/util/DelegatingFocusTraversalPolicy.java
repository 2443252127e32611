/*
 * Stand-in for the maker's com.sybase.util.DelegatingFocusTraversalPolicy, which cannot be had:
 * own code written from its callers in this project.
 */
package com.sybase.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/** A focus traversal policy that hands every question to another; subclasses change some answers. */
public class DelegatingFocusTraversalPolicy extends FocusTraversalPolicy {
	private final FocusTraversalPolicy _delegate;

	public DelegatingFocusTraversalPolicy(FocusTraversalPolicy delegate) {
		_delegate = delegate;
	}

	@Override
	public Component getComponentAfter(Container root, Component c) {
		return _delegate.getComponentAfter(root, c);
	}

	@Override
	public Component getComponentBefore(Container root, Component c) {
		return _delegate.getComponentBefore(root, c);
	}

	@Override
	public Component getFirstComponent(Container root) {
		return _delegate.getFirstComponent(root);
	}

	@Override
	public Component getLastComponent(Container root) {
		return _delegate.getLastComponent(root);
	}

	@Override
	public Component getDefaultComponent(Container root) {
		return _delegate.getDefaultComponent(root);
	}
}
