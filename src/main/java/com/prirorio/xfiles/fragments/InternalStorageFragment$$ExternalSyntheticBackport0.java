/*
 * An empty final class with no members, holding no state and doing nothing.
 */
package com.prirorio.xfiles.fragments;

public final class InternalStorageFragment$$ExternalSyntheticBackport0
{
}
