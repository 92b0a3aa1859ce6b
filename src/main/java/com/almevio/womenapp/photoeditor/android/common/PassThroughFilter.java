package com.almevio.womenapp.photoeditor.android.common;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/** A filter that leaves the image as it is. */
public class PassThroughFilter extends GPUImageFilter {
}
