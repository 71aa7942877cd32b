/*
 * Holds an agreement's targets; the list is stored and returned as given, without copying.
 */
package com.galtarel.ec.shared.dbitems;

import java.util.List;

/**
 * The targets of an agreement.
 */
public class TargetGroupItem {

	private List<TargetItem> targets;

	public TargetGroupItem(List<TargetItem> targets) {
		this.targets = targets;
	}

	public List<TargetItem> getTargets() {
		return targets;
	}
}
