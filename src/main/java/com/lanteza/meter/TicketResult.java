/*
 * Outcomes of applying a purchase ticket. Only TicketAdded and TicketUpdated count as success, and
 * toString gives a lower-case phrase for each outcome.
 */
package com.lanteza.meter;

enum TicketResult
{
    TicketAdded,
    TicketUpdated,
    TicketOlder,
    TicketDuplicate,
    TicketNotUpdatable,
    SubscriptionExpired,
    AlreadyHaveFeature,
    EliteNoPeriod,
    ProvisionTicketUnsupported;

    /**
     * True for exactly two outcomes, TicketAdded and TicketUpdated.
     */
    boolean isSuccess()
    {
        switch (this)
        {
            case TicketAdded:
            case TicketUpdated:
                return true;
        }
        return false;
    }

    /**
     * The final return is required because the switch has no default. It is reached by no current
     * constant.
     */
    @Override
    public String toString()
    {
        switch (this)
        {
            case TicketAdded:
                return "ticket added";
            case TicketDuplicate:
                return "ticket duplicate";
            case TicketOlder:
                return "ticket older";
            case TicketNotUpdatable:
                return "ticket not updatable";
            case TicketUpdated:
                return "ticket updated";

            case SubscriptionExpired:
                return "subscription expired";
            case AlreadyHaveFeature:
                return "already have feature";
            case EliteNoPeriod:
                return "elite no period";

            case ProvisionTicketUnsupported:
                return "provision ticket unsupported";
        }
        return "unknown provision status";
    }
}
