package com.galtarel.ec.shared.dbitems;

/**
 * An agreement, with the group of targets it defines.
 */
public class AgreementItem {

	private TargetGroupItem targetGroup;

	public AgreementItem(TargetGroupItem targetGroup) {
		this.targetGroup = targetGroup;
	}

	public TargetGroupItem getTargetGroup() {
		return targetGroup;
	}
}
