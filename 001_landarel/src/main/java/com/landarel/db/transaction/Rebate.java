/*
 * Maps a row of rebate to an object describing a discount or refund. It holds a description,
 * product and transaction references, a RebateType, an amount, an optional sale reference and an
 * inactive flag. The type is stored by name through EnumType.STRING. The five-argument constructor
 * sets description, product, transaction, type and amount, and leaves the sale null and the flag
 * false.
 */
package com.landarel.db.transaction;

import com.landarel.io.Data;
import com.landarel.util.db.RebateType;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A data class that represents a discount or refund on a product of a transaction.
 */
@Entity
@Table(name="rebate")
public final class Rebate extends Data {
    
    // Fields
    private String description;
    /**
     * Many rebates can refer to one product through product_id.
     */
    private Product product;
    /**
     * Many rebates can belong to one transaction through transaction_id.
     */
    private Transaction transaction;
    /**
     * Saved as the enum constant's name, so the order of RebateType constants does not matter, but
     * renaming a constant breaks reading the rows that hold the old name.
     */
    private RebateType type;
    /**
     * A primitive float for the nullable=false column; amounts are binary floats, not exact
     * decimals.
     */
    private float amount;
    /**
     * The constructor does not set this, so it stays null until setSale is called.
     */
    private Sale sale;
    /**
     * Starts as Java's default false; only setInactive changes it.
     */
    private boolean inactive;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new Rebate without setting the fields.
     */
    public Rebate() { }
    
    /**
     * Constructs a new Rebate with the given fields.
     * @param description
     * @param product
     * @param transaction
     * @param type
     * @param amount
     */
    public Rebate(String description, Product product, Transaction transaction, RebateType type, float amount) {
        // Sets five fields through their setters; the sale and the inactive flag keep their
        // defaults.
        setDescription(description);
        setProduct(product);
        setTransaction(transaction);
        setType(type);
        setAmount(amount);
    }
    
    // GETTERS AND SETTERS
    
    @Column(name="description")
    @ColumnRenderingHints(columnIndex=1)
    public String getDescription() { return description; }
    
    public void setDescription(String description) { this.description = description; }
    
    @ManyToOne
    @JoinColumn(name="product_id")
    @ColumnRenderingHints(columnIndex=2)
    public Product getProduct() { return product; }
    
    public void setProduct(Product product) { this.product = product; }
    
    @ManyToOne
    @JoinColumn(name="transaction_id")
    @ColumnRenderingHints(columnIndex=3)
    public Transaction getTransaction() { return transaction; }
    
    public void setTransaction(Transaction transaction) { this.transaction = transaction; }
    
    @Enumerated(EnumType.STRING)
    @Column(name="type", nullable=false)
    @ColumnRenderingHints(columnIndex=4)
    public RebateType getType() { return type; }
    
    public void setType(RebateType type) { this.type = type; }
    
    @Column(name="amount", nullable=false)
    @ColumnRenderingHints(columnIndex=5)
    public float getAmount() { return amount; }
    
    public void setAmount(float amount) { this.amount = amount; }
    
    /**
     * Unlike the one-to-one sale links in PurchasedPass and PurchasedTicket, several rebates can
     * point to the same sale.
     */
    @ManyToOne
    @JoinColumn(name="sale_id")
    @ColumnRenderingHints(columnIndex=6)
    public Sale getSale() { return sale; }
    
    public void setSale(Sale sale) { this.sale = sale; }
    
    @Column(name="inactive", nullable=false)
    @ColumnRenderingHints(columnIndex=7)
    public boolean isInactive() { return inactive; }
    
    public void setInactive(boolean inactive) { this.inactive = inactive; }
}
