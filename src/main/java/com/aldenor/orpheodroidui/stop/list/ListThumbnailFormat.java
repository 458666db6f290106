package com.aldenor.orpheodroidui.stop.list;

/**
 * How a stop's thumbnail is shown in a list row; the names are the values of the TourML property
 * "poi_list_thumbnail_type".
 */
public enum ListThumbnailFormat {
    LeftAlign,
    FullWidthAutoHeight,
    FullWidthFixedHeight
}
