/*
 * Builds the HTML notice sent to a customer when their tutoring session changes. It lists the
 * product name, day, start and end times and store nickname, followed by a staff sign-off and a
 * centered address footer. The greeting uses the %user% placeholder, which the sender fills in for
 * each recipient.
 */
package com.landarel.email.impl;

import com.landarel.db.products.TutoringSession;
import com.landarel.email.EmailBody;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ScheduleChangeEmailBody extends EmailBody {

    /**
     * Also used by AdminScheduleChangeEmailBody, which words each value its own way.
     */
    public enum ScheduleChangeType {CHANGED, CANCELED, DELETED, POSTPONED}

    /**
     * Shared by every instance: the day pattern gives the full weekday, the short month and the
     * day of the month, and the time uses the default locale's short style.
     */
    private static final DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
    private static final DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

    public ScheduleChangeEmailBody(TutoringSession session, ScheduleChangeType type) {
        // DELETED and CANCELED both read "canceled" to the customer, POSTPONED reads "postponed",
        // and CHANGED falls through to "changed". A null type throws when equals is called on it.
        super(new StringBuilder().append("<div><p>Dear %user%, <br><br></p></div><p>")
                .append("Please note that your ")
                .append(session.getProduct().getSalesName())
                .append(" Session has been ")
                .append(type.equals(ScheduleChangeType.DELETED) ||
                        type.equals(ScheduleChangeType.CANCELED) ? "canceled" :
                        type.equals(ScheduleChangeType.POSTPONED) ? "postponed" : "changed")
                .append(": <br><br>")
                .append(session.getProduct().getSalesName())
                .append("<br>")
                .append(day.format(session.getStartDate()))
                .append("<br>")
                .append(time.format(session.getStartDate()))
                .append(" - ")
                .append(time.format(session.getEndDate()))
                .append("<br>")
                .append(session.getRoom().getStore().getNickname())
                .append("<br><br>")
                .append("</p>")
                .append("<div>")
                .append("<p>")
                .append("Thanks, <br> Sample Learning Center Staff")
                .append("</p>")
                .append("</div>")
                .append("<div style='text-align:center'>")
                .append("Sample Learning Center, 100 Example St. | Springfield, ST 00000")
                .append("</div>").toString(), BodyType.HTML);
    }
}
