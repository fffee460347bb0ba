package com.landarel.db.transaction;

import com.landarel.db.account.User;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A data class that represents an amount of credit added to (or, when negative,
 * taken from) a user's account.
 */
@Entity
@Table(name="fund")
public final class Fund extends Data {
    
    // Fields
    private User user;
    private Date date;
    private float amount;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new Fund without setting the fields.
     */
    public Fund() { }
    
    /**
     * Constructs a new Fund with the given fields.
     * @param user
     * @param date
     * @param amount
     */
    public Fund(User user, Date date, float amount) {
        setUser(user);
        setDate(date);
        setAmount(amount);
    }
    
    // GETTERS AND SETTERS
    
    @ManyToOne
    @JoinColumn(name="user_id")
    @ColumnRenderingHints(columnIndex=1)
    public User getUser() { return user; }
    
    public void setUser(User user) { this.user = user; }
    
    @Column(name="date")
    @ColumnRenderingHints(columnIndex=2)
    public Date getDate() { return date; }
    
    public void setDate(Date date) { this.date = date; }
    
    @Column(name="amount", nullable=false)
    @ColumnRenderingHints(columnIndex=3)
    public float getAmount() { return amount; }
    
    public void setAmount(float amount) { this.amount = amount; }
}
