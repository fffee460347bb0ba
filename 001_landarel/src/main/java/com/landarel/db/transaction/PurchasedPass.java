/*
 * Maps a row of purchased_pass to an object tying a purchase date and a user to the sale, the
 * product and the SeasonPass that was bought, plus an inactive flag. The sale is mapped
 * one-to-one, while the user, product and pass are many-to-one. The five-argument constructor sets
 * everything but the flag, which stays false until setInactive is called.
 */
package com.landarel.db.transaction;

import com.landarel.db.account.User;
import com.landarel.db.products.SeasonPass;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A data class that represents a season pass that a user bought.
 */
@Entity
@Table(name="purchased_pass")
public final class PurchasedPass extends Data {
    
    // Fields
    private Date date;
    /**
     * Many purchased passes can belong to one user through user_id.
     */
    private User user;
    /**
     * One-to-one with Sale: this table holds sale_id, and each record points at one sale.
     */
    private Sale sale;
    private Product product;
    /**
     * Several purchases can refer to the same SeasonPass through pass_id.
     */
    private SeasonPass pass;
    /**
     * Not set by the constructor, so it starts as Java's default false.
     */
    private boolean inactive;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new PurchasedPass without setting the fields.
     */
    public PurchasedPass() { }
    
    /**
     * Constructs a new PurchasedPass with the given fields.
     * @param date
     * @param user
     * @param sale
     * @param product
     * @param pass
     */
    public PurchasedPass(Date date, User user, Sale sale, Product product, SeasonPass pass) {
        // Each argument goes through its setter; inactive is not touched.
        setDate(date);
        setUser(user);
        setSale(sale);
        setProduct(product);
        setPass(pass);
    }
    
    // GETTERS AND SETTERS
    
    @Column(name="date")
    @ColumnRenderingHints(columnIndex=1)
    public Date getDate() { return date; }
    
    public void setDate(Date date) { this.date = date; }
    
    @ManyToOne
    @JoinColumn(name="user_id")
    @ColumnRenderingHints(columnIndex=2)
    public User getUser() { return user; }
    
    public void setUser(User user) { this.user = user; }
    
    @OneToOne
    @JoinColumn(name="sale_id")
    @ColumnRenderingHints(columnIndex=3)
    public Sale getSale() { return sale; }
    
    public void setSale(Sale sale) { this.sale = sale; }
    
    /**
     * The product is stored as a separate reference from the pass, through product_id.
     */
    @ManyToOne
    @JoinColumn(name="product_id")
    @ColumnRenderingHints(columnIndex=4)
    public Product getProduct() { return product; }
    
    public void setProduct(Product product) { this.product = product; }
    
    @ManyToOne
    @JoinColumn(name="pass_id")
    @ColumnRenderingHints(columnIndex=5)
    public SeasonPass getPass() { return pass; }
    
    public void setPass(SeasonPass pass) { this.pass = pass; }
    
    @Column(name="inactive", nullable=false)
    @ColumnRenderingHints(columnIndex=6)
    public boolean isInactive() { return inactive; }
    
    public void setInactive(boolean inactive) { this.inactive = inactive; }
}
