/*
 * Maps one cashiering record to the beta_check table: the date, the receiving and providing users,
 * the tutoring session it relates to and a float amount. The constructor fills only those five
 * values. The linked Check and Fund are attached later through their setters, each joined
 * one-to-one by its own column.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Keeps track of cashiering within the organization
 */
@Entity
@Table(name = "beta_check")
public final class BetaCheck extends Data {
    
    private Date date;
    /**
     * recipient and provider both point at User rows, but through separate columns, recipient_id
     * and provider_id, so the same user may fill either or both.
     */
    private User recipient;
    private User provider;
    private TutoringSession session;
    /**
     * Kept as a float, so cent values are approximate; 0.1 has no exact binary form.
     */
    private float amount;
    private Check check;
    private Fund fund;

    /**
     * The persistence provider needs this constructor to build instances from rows.
     */
    public BetaCheck() {}

    public BetaCheck(Date date, User recipient, User provider, TutoringSession session, float amount) {
        setDate(date);
        setRecipient(recipient);
        setProvider(provider);
        setSession(session);
        setAmount(amount);
    }

    @Column(name = "date")
    @ColumnRenderingHints(columnIndex = 1)
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @ManyToOne
    @JoinColumn(name = "recipient_id")
    @ColumnRenderingHints(columnIndex = 2)
    public User getRecipient() {
        return recipient;
    }

    public void setRecipient(User recipient) {
        this.recipient = recipient;
    }

    @ManyToOne
    @JoinColumn(name = "provider_id")
    @ColumnRenderingHints(columnIndex = 3)
    public User getProvider() {
        return provider;
    }

    public void setProvider(User provider) {
        this.provider = provider;
    }

    @ManyToOne
    @JoinColumn(name = "session_id")
    @ColumnRenderingHints(columnIndex = 4)
    public TutoringSession getSession() {
        return session;
    }

    public void setSession(TutoringSession session) {
        this.session = session;
    }

    @Column(name = "amount", nullable = false)
    @ColumnRenderingHints(columnIndex = 5)
    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    /**
     * check and fund stay null after the five-argument constructor until their setters are called.
     */
    @OneToOne
    @JoinColumn(name = "check_id")
    @ColumnRenderingHints(columnIndex = 6)
    public Check getCheck() {
        return check;
    }

    public void setCheck(Check check) {
        this.check = check;
    }

    @OneToOne
    @JoinColumn(name = "fund_id")
    @ColumnRenderingHints(columnIndex = 7)
    public Fund getFund() {
        return fund;
    }

    public void setFund(Fund fund) {
        this.fund = fund;
    }
    
}
