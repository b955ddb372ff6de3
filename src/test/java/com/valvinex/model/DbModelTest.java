/*
 * Tests the account store. Each test saves accounts through saveDefaultAccount with an expiry
 * relative to now. Reading them back checks that only the account saved last is the default, and
 * that an account expiring within a day is both left out of the list and deleted.
 */
package com.valvinex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbModelTest {
    private final DbModel db = DbModel.getInstance();

    @Before
    public void open() {
        // The store is a singleton, so it is opened again before each test on Robolectric's
        // application.
        db.open(RuntimeEnvironment.getApplication());
    }

    private Account save(long id, long expiresInSeconds) {
        Account account = new Account();
        account.setId(id);
        account.setName("user" + id);
        account.setType(1);
        account.setToken("token" + id);
        // Expiry is in seconds since the epoch: now divided by 1000, plus the offset.
        account.setExpire(System.currentTimeMillis() / 1000 + expiresInSeconds);
        db.saveDefaultAccount(account);
        return account;
    }

    @Test
    public void savingADefaultAccountLeavesItTheOnlyDefault() {
        save(1, 7 * 24 * 3600);
        save(2, 7 * 24 * 3600);

        List<Account> accounts = db.getAllAccounts();
        assertEquals(2, accounts.size());
        for (Account account : accounts) {
            // Only account 2, saved last, is the default; saving it cleared the flag on account 1.
            assertEquals(account.getId() == 2, account.isDefaultAccount());
            assertEquals("guest", account.getHeadImg());
        }
    }

    @Test
    public void anAccountExpiringWithinADayIsDroppedAndDeleted() {
        save(1, 7 * 24 * 3600);
        // 23 hours is under a day, so this account is treated as expiring.
        save(2, 23 * 3600);

        List<Account> accounts = db.getAllAccounts();
        assertEquals(1, accounts.size());
        assertEquals(1, accounts.get(0).getId());
        assertNull(db.getAccount(2));
        assertTrue(db.getAccount(1) != null);
        // Deleting account 2 does not make account 1 the default again.
        assertFalse(db.getAccount(1).isDefaultAccount());
    }
}
