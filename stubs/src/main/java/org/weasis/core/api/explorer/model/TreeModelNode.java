package org.weasis.core.api.explorer.model;

/** Stand-in for the host's tree level key (patient, study, series) of an explorer model. */
public record TreeModelNode(int depth) {}
