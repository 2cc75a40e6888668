package com.lanteza.meter;

/**
 * One store purchase as recorded on its product: the purchase time and what applying it to the
 * tickets gave. Only a purchase that added or extended a ticket counts as new.
 */
final class Receipt {
    private final String suffix;
    private final TimePoint purchaseTime;
    private final TicketResult result;

    Receipt(String suffix, TimePoint purchaseTime, TicketResult result) {
        this.suffix = suffix;
        this.purchaseTime = purchaseTime;
        this.result = result;
    }

    /**
     * A null result counts as not new, as does one that did not succeed.
     */
    boolean isNew() {
        return result != null && result.isSuccess();
    }

    @Override
    public String toString() {
        return AppUtils.format("%s, %s, %s", suffix, AppUtils.formatTime(purchaseTime), result);
    }
}
