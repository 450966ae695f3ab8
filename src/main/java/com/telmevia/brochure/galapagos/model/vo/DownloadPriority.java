/*
 * Three download priority levels, each carrying a lowercase label that toString returns in place
 * of the constant name.
 */
package com.telmevia.brochure.galapagos.model.vo;

public enum DownloadPriority {
	LOW("low"),
	MEDIUM("medium"),
	HIGH("high");

	private final String _priority;

	private DownloadPriority(String priority) {
		_priority = priority;
	}

	/**
	 * Matches labels case-insensitively: "HIGH" gives HIGH, while null or "urgent" gives null.
	 */
	public static DownloadPriority fromString(String text) {
		if (text != null) {
			for (DownloadPriority priority : DownloadPriority.values()) {
				if (text.equalsIgnoreCase(priority.toString())) {
					return priority;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return _priority;
	}
}
