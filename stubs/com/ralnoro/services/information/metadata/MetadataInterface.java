/*
 * Stand-in for the platform's MetadataInterface: a metadata object's name and type.
 */
package com.ralnoro.services.information.metadata;

public interface MetadataInterface {
	String getName();

	String getType();
}
