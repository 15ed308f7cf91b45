package com.zenrivo.easysquare.data.notification;

import org.simpleframework.xml.Root;

/**
 * Answer of the notification-updates request. Nothing reads its content yet.
 */
@Root(name = "notifications", strict = false)
public class NotificationUpdates {
}
