/*
 * Contract for controllers that take a mesh id and write attributes.
 */
package com.melmelio.core.impl;

public interface MeshControllable {

	public void setMeshId(int meshId);
	public void writeInternal(int meshId,
			final String attribute,
			final Object... values);
				
}
