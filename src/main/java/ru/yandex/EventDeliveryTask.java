/*
 * Runnable wrapper whose run calls CoreApplication.deliverEvents once.
 */
package ru.yandex;

import ru.yandex.core.CoreApplication;

public final class EventDeliveryTask implements Runnable {
    public EventDeliveryTask() {}
    
    public void run() {
    	CoreApplication.deliverEvents();
    }

}
