package com.zenrivo.easysquare.data.service;

import io.realm.RealmObject;

import org.simpleframework.xml.Root;

/**
 * The WIDGET_DATA element of a widget tile. Nothing reads its content yet.
 */
@Root(name = "WIDGET_DATA", strict = false)
public class WidgetData extends RealmObject {
}
