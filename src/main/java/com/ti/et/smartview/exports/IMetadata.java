package com.ti.et.smartview.exports;

/**
 * Metadata the host keeps about the current calculator state.
 */
public interface IMetadata
{
	/**
	 * The fields of the metadata.
	 */
	enum Info { OS_VERSION }

	/**
	 * @return the value of the field, or null while it is unknown
	 */
	String getField(Info field);
}
