package com.belnero.prod.menuterraneus.dishes;

/**
 * Callback a fragment uses to hand one named value (param, value) to its host activity.
 */
public interface ActivityCommunicator
{
    public void passDataToActivity(String fragment, String param, String value);
}
