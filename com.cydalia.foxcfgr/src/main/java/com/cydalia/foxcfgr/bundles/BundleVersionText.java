package com.cydalia.foxcfgr.bundles;

import com.cydalia.access.DocFullDesc;

/**
 * Version history text of a bundle from the docu service (id, version, html; no language).
 */
public class BundleVersionText extends DocFullDesc
{
}
