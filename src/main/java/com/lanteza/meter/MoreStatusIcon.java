/*
 * A SensorBase whose only behaviour is naming itself status_icon_more.
 */
package com.lanteza.meter;

final class MoreStatusIcon extends SensorBase {

    @Override
    String getName() {
        return "status_icon_more";
    }

}
