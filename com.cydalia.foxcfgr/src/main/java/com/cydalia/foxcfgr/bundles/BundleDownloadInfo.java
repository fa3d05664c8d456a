package com.cydalia.foxcfgr.bundles;

/**
 * Bytes of a bundle downloaded from the store, with the store id of that bundle.
 */
public class BundleDownloadInfo
{
	private int idBundle;
	private byte[] data;

	public BundleDownloadInfo(int idBundle, byte[] data)
	{
		this.idBundle = idBundle;
		this.data = data;
	}

	public int getIdBundle() { return idBundle; }

	public byte[] getData() { return data; }
}
