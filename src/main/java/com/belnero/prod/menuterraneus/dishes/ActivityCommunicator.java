package com.belnero.prod.menuterraneus.dishes;

/**
 * Callback a fragment uses to hand a dish's id, name and current tab to its host activity.
 */
public interface ActivityCommunicator
{
    public void passDataToActivity(String id, String dish_name, String current_tab);
}
