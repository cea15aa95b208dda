package com.telrovik.viewer.stitching;

import java.io.IOException;
import java.util.List;

/**
 * A failure to read, write, or accept a stitch project. Carries its kind and
 * the list of problems found.
 */
final class StitchProjectException extends IOException {

	enum Kind {MALFORMED, UNSUPPORTED_VERSION, DAMAGED, SOURCES, LINEAGE, EXISTS, NOT_FOUND}

	private final Kind kind;
	/**
	 * Being transient, this is not serialized and reads back as null after deserialization.
	 */
	private final transient List<String> problems;

	StitchProjectException(Kind kind, String message) {
		// A single problem is the message itself.
		this(kind, message, List.of(message));
	}

	StitchProjectException(Kind kind, String message, List<String> problems) {
		super(message);
		this.kind = kind;
		this.problems = List.copyOf(problems);
	}

	Kind kind() {
		return kind;
	}

	List<String> problems() {
		return problems;
	}
}
