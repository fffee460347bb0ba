/*
 * Maps a transaction to the transaction table: the Terminal, the cashier and customer users, the
 * date, the price before and after rebate, a finalized flag, the Batch it is grouped into, and an
 * inactive flag. The constructor fills the first six fields; finalized and inactive start false,
 * and batch stays null until assigned. The getters carry the mapping and display columns 1 to 9.
 * toTableString labels a transaction by its id alone.
 */
package com.landarel.db.transaction;

import com.landarel.db.account.User;
import com.landarel.db.location.Terminal;
import com.landarel.db.reports.Batch;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A data class that represents a transaction.
 */
@Entity
@Table(name="transaction")
public final class Transaction extends Data {
    
    // Fields
    private Terminal terminal;
    /**
     * Cashier and user are both User references, kept apart by the cashier_id and user_id join
     * columns.
     */
    private User cashier;
    private User user;
    private Date date;
    /**
     * Both prices are primitive floats in non-null columns. Nothing here ties priceAfterRebate to
     * price, so callers must set each one themselves.
     */
    private float price;
    private float priceAfterRebate;
    /**
     * Finalized and inactive are not constructor arguments, so a new transaction starts
     * unfinalized and active.
     */
    private boolean finalized;
    private Batch batch;
    private boolean inactive;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new Transaction without setting the fields.
     */
    public Transaction() { }
    
    /**
     * Constructs a new Transaction with the given fields.
     * @param terminal
     * @param cashier
     * @param user
     * @param date
     * @param price
     * @param priceAfterRebate
     */
    public Transaction(Terminal terminal, User cashier, User user, Date date, float price, float priceAfterRebate) {
        setTerminal(terminal);
        setCashier(cashier);
        setUser(user);
        setDate(date);
        setPrice(price);
        setPriceAfterRebate(priceAfterRebate);
    }
    
    // GETTERS AND SETTERS
    
    @ManyToOne
    @JoinColumn(name="terminal_id")
    @ColumnRenderingHints(columnIndex=1)
    public Terminal getTerminal() { return terminal; }
    
    public void setTerminal(Terminal terminal) { this.terminal = terminal; }
    
    @ManyToOne
    @JoinColumn(name="cashier_id")
    @ColumnRenderingHints(columnIndex=2)
    public User getCashier() { return cashier; }
    
    public void setCashier(User cashier) { this.cashier = cashier; }
    
    @ManyToOne
    @JoinColumn(name="user_id")
    @ColumnRenderingHints(columnIndex=3)
    public User getUser() { return user; }
    
    public void setUser(User user) { this.user = user; }
    
    @Column(name="date")
    @ColumnRenderingHints(columnIndex=4)
    public Date getDate() { return date; }
    
    public void setDate(Date date) { this.date = date; }
    
    @Column(name="price", nullable=false)
    @ColumnRenderingHints(columnIndex=5)
    public float getPrice() { return price; }
    
    public void setPrice(float price) { this.price = price; }
    
    @Column(name="price_after_rebate", nullable=false)
    @ColumnRenderingHints(columnIndex=6)
    public float getPriceAfterRebate() { return priceAfterRebate; }
    
    /**
     * The parameter is named price, but only priceAfterRebate is assigned; price is left
     * unchanged.
     */
    public void setPriceAfterRebate(float price) { this.priceAfterRebate = price; }
    
    @Column(name="finalized", nullable=false)
    @ColumnRenderingHints(columnIndex=7)
    public boolean isFinalized() { return finalized; }
    
    public void setFinalized(boolean finalized) { this.finalized = finalized; }
    
    /**
     * Many transactions can share one Batch through batch_id; a null batch leaves the column
     * empty.
     */
    @ManyToOne
    @JoinColumn(name="batch_id")
    @ColumnRenderingHints(columnIndex=8)
    public Batch getBatch() { return batch; }
    
    public void setBatch(Batch batch) { this.batch = batch; }
    
    @Column(name="inactive", nullable=false)
    @ColumnRenderingHints(columnIndex=9)
    public boolean isInactive() { return inactive; }
    
    public void setInactive(boolean inactive) { this.inactive = inactive; }
    
    // TO TABLE STRING
    
    @Override
    public String toTableString() {
        // This uses only the id, so a transaction with id 42 renders as "42".
        return String.valueOf(getId());
    }
}
