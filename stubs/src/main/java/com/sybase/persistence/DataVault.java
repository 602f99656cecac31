/*
 * Stand-in for the maker's data vault (com.sybase.persistence.DataVault), which cannot be had: only
 * its password policy holder.
 */
package com.sybase.persistence;

public class DataVault {

    /** A password policy as the server sets it. */
    public static class DVPasswordPolicy {
        private int minLength;
        private boolean hasDigits;
        private boolean hasUpper;
        private boolean hasLower;
        private boolean hasSpecial;
        private int expirationDays;
        private int minUniqueChars;
        private boolean isDefaultPasswordAllowed;
        private int lockTimeout;
        private int retryLimit;

        public int getMinLength() { return minLength; }
        public void setMinLength(int minLength) { this.minLength = minLength; }
        public boolean getHasDigits() { return hasDigits; }
        public void setHasDigits(boolean hasDigits) { this.hasDigits = hasDigits; }
        public boolean getHasUpper() { return hasUpper; }
        public void setHasUpper(boolean hasUpper) { this.hasUpper = hasUpper; }
        public boolean getHasLower() { return hasLower; }
        public void setHasLower(boolean hasLower) { this.hasLower = hasLower; }
        public boolean getHasSpecial() { return hasSpecial; }
        public void setHasSpecial(boolean hasSpecial) { this.hasSpecial = hasSpecial; }
        public int getExpirationDays() { return expirationDays; }
        public void setExpirationDays(int expirationDays) { this.expirationDays = expirationDays; }
        public int getMinUniqueChars() { return minUniqueChars; }
        public void setMinUniqueChars(int minUniqueChars) { this.minUniqueChars = minUniqueChars; }
        public boolean getIsDefaultPasswordAllowed() { return isDefaultPasswordAllowed; }
        public void setIsDefaultPasswordAllowed(boolean allowed) { this.isDefaultPasswordAllowed = allowed; }
        public int getLockTimeout() { return lockTimeout; }
        public void setLockTimeout(int lockTimeout) { this.lockTimeout = lockTimeout; }
        public int getRetryLimit() { return retryLimit; }
        public void setRetryLimit(int retryLimit) { this.retryLimit = retryLimit; }
    }
}
