/*
 * Builds an HTML notice for staff about a tutoring session that was deleted, canceled, postponed
 * or changed. It names the person who made the change and gives the date and time of the change.
 * The text lists the session's product name, day, start and end times and store nickname. It opens
 * with the %user% placeholder, which the sending service replaces for each recipient. It reuses
 * the change-type enum from ScheduleChangeEmailBody and always marks the body as HTML.
 */
package com.landarel.email.impl;

import com.landarel.db.account.User;
import com.landarel.db.products.TutoringSession;
import com.landarel.email.EmailBody;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdminScheduleChangeEmailBody extends EmailBody {

    /**
     * Shared by every instance: the day pattern prints the full weekday name, the abbreviated
     * month and the two-digit day of the month, and the time uses the default locale's short
     * style.
     */
    private static final DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
    private static final DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Every argument is dereferenced while the text is built, so none may be null, and changeDate
     * is formatted with the same day and time patterns as the session.
     */
    public AdminScheduleChangeEmailBody(final TutoringSession session,
                                        final User user,
                                        final Date changeDate,
                                        final ScheduleChangeEmailBody.ScheduleChangeType type) {

        // Each type keeps its own word here, so DELETED reads "deleted", and any value not
        // matched, which here is CHANGED, falls through the ternary chain to "changed". The same
        // mapping is repeated in capitalized form for the "by" line.
        super(new StringBuilder().append("<div><p>Dear %user%, <br><br></p></div><div>")
                .append("<p>Please note that the following ")
                .append(session.getProduct().getSalesName())
                .append(" Session has been ")
                .append(type.equals(ScheduleChangeEmailBody.ScheduleChangeType.DELETED) ? "deleted" :
                        type.equals(ScheduleChangeEmailBody.ScheduleChangeType.CANCELED) ? "canceled" :
                                type.equals(ScheduleChangeEmailBody.ScheduleChangeType.POSTPONED) ? "postponed" : "changed")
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
                .append(type.equals(ScheduleChangeEmailBody.ScheduleChangeType.DELETED) ? "Deleted" :
                        type.equals(ScheduleChangeEmailBody.ScheduleChangeType.CANCELED) ? "Canceled" :
                                type.equals(ScheduleChangeEmailBody.ScheduleChangeType.POSTPONED) ? "Postponed" : "Changed")
                .append(" by: ")
                .append(user.getFirstName())
                .append(" ")
                .append(user.getLastName())
                .append(" on ")
                .append(day.format(changeDate))
                .append(" at ")
                .append(time.format(changeDate))
                .append("<br><br>")
                .append("</p>")
                .append("</div>")
                .append("<div>")
                .append("<p>")
                .append("Thanks, <br> Sample Learning Center")
                .append("</p>")
                .append("</div>").toString(), BodyType.HTML);
    }

}
