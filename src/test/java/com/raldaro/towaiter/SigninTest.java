package com.raldaro.towaiter;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.raldaro.towaiter.ui.activity.customer.HomeActivity;
import com.raldaro.towaiter.ui.activity.driver.HomeDActivity;

import org.junit.Test;

public class SigninTest extends AppTestCase {

    @Test
    public void customerLandsOnCustomerHome() {
        Activity home = signInHome("carlos@example.com", "carlos123");
        assertTrue(home instanceof HomeActivity);
    }

    @Test
    public void driverLandsOnDriverHome() {
        Activity home = signInHome("jorge@example.com", "jorge123");
        assertTrue(home instanceof HomeDActivity);
    }
}
