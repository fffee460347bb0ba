/*
 * Collects the items, rebates, vouchers, payments and fund changes of one point-of-sale sale in
 * memory, then create turns them into a saved Transaction with its sales, rebates, passes and
 * tickets. Product quantities live in an insertion-ordered map, and each product has at most one
 * rebate, which is capped at the product's line total whenever the quantity or rebate changes.
 * Vouchers and fund changes each add a matching payment, and create refuses to finish when
 * payments fall short of the net total. The mutating methods and create synchronise on this
 * object, and create clears everything only after every save succeeds.
 */
package com.landarel.util;

import com.landarel.db.Fund;
import com.landarel.db.Payment;
import com.landarel.db.Product;
import com.landarel.db.PurchasedPass;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Rebate;
import com.landarel.db.Sale;
import com.landarel.db.SeasonPass;
import com.landarel.db.Transaction;
import com.landarel.db.TutoringSession;
import com.landarel.db.User;
import com.landarel.db.Voucher;
import com.landarel.io.AppContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class is responsible for keeping
 * a record of any changes that are made
 * to a POS system. At the end of these operations,
 * the entity creates the actual transaction, as well as
 * all of the information needed to be recorded from
 * products, sales, and rebates.
 */
public class MockTransaction {

    /**
     * Records which season pass or tutoring session a product was added for, so create can attach
     * it to each purchased pass or ticket.
     */
    private final Map<Product, SeasonPass> productToPass = new HashMap<>();
    private final Map<Product, TutoringSession> productToSession = new HashMap<>();

    /**
     * Product to quantity; insertion order decides the order in which sales are built in create.
     */
    private final Map<Product, Integer> currentProducts = new LinkedHashMap<>();

    /**
     * The list keeps each rebate for totals and saving, and the map finds a product's single
     * rebate; both must be changed together.
     */
    private final List<Rebate> rebates = new ArrayList<>();
    private final Map<Product, Rebate> rebateMapping = new HashMap<>();

    private final List<Voucher> vouchers = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();

    /**
     * Fund changes saved by create, recorded as negative amounts when credit is spent.
     */
    private final List<Fund> funds = new ArrayList<>();
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Removes the given product and any rebates attached to it.
     */
    public synchronized void removeProduct(Product p) {
        if(p == null)
            return;
        // The rebate is dropped as well, so no rebate stays behind for a product no longer sold.
        currentProducts.remove(p);
        Rebate r = getRebate(p);
        if(r == null)
            return;
        removeRebate(r);
    }

    /**
     * Removes a single rebate
     * and unmaps all of its connected products.
     */
    public synchronized void removeRebate(Rebate r) {
        if(r == null)
            return;
        rebates.remove(r);
        // Removes every map entry pointing at this rebate, by equals, not just the first one.
        rebateMapping.entrySet().removeIf(entry -> r.equals(entry.getValue()));
    }

    /**
     * Adds the given rebate to the product that will have its price
     * reduced. {@link #addProduct(Product, int)} should virtually always
     * be called before this method, as it will have its amount adjusted
     * to match the quantity of the sale at the end of this operation.
     */
    public synchronized void addRebate(Product p, float dollarOff) {
        // -1 is treated as a no-op value; any other amount, including zero or negative, is
        // applied.
        if(p == null || dollarOff == -1)
            return;
        Rebate r = rebateMapping.get(p);
        if(r != null) {
            // An existing rebate grows but is capped at price times quantity, or times 1 if the
            // product is not yet listed: price 5, quantity 2, rebate 3 plus 4 gives min(10, 7) =
            // 7.
            Integer quantity = currentProducts.get(p);
            float amount = p.getPrice()*(quantity == null ? 1 : quantity);
            r.setAmount(Math.min(amount, r.getAmount()+dollarOff));
            return;
        }
        // A first rebate is created at the full amount without the cap; the cap applies on the
        // next addProduct or addRebate for this product.
        r = new Rebate(p.getSalesName()+" Discount", p, null, dollarOff);
        rebates.add(r);
        rebateMapping.put(p, r);
    }
    /**
     * Adds a new season pass and any associated information.
     */
    public synchronized void addSeasonPass(SeasonPass pass, Product p, int quantity) {
        // The pass must belong to the product, compared with equals; otherwise nothing is recorded
        // and no quantity is added.
        if(pass == null || p == null || !Objects.equals(pass.getProduct(), p))
            return;
        this.productToPass.put(p, pass);
        addProduct(p, quantity);
    }
    /**
     * Adds a new tutoring session ticket and any associated information.
     */
    public synchronized void addSessionTicket(TutoringSession session, Product p, int quantity) {
        if(session == null || p == null || !Objects.equals(session.getProduct(), p))
            return;
        productToSession.put(p, session);
        addProduct(p, quantity);
    }
    /**
     * Adds the given amount to the log of the various sale items.
     * If a negative amount equal to the current product's balance
     * is given, the data for the given product will be cleared fully.
     */
    public synchronized void addProduct(Product p, int count) {
        if(p == null)
            return;
        // Counts add onto the existing quantity: 3 already listed plus -1 stores 2, while plus -3
        // reaches 0 and removes the product and its rebate. A product not yet listed stores count
        // as given.
        Integer addon = currentProducts.get(p);
        if(addon != null) {
            if((addon+count) == 0) {
                removeProduct(p);
                return;
            }
            count += addon;
        }
        currentProducts.put(p, count);
        Rebate r = getRebate(p);
        if(r == null)
            return;
        // Lowering the quantity also lowers the rebate to the new line total: price 4, new count 1
        // and rebate 6 become 4.
        r.setAmount(Math.min(p.getPrice()*count, r.getAmount()));
    }
    /**
     * Adds the given vouchers to the transaction.
     */
    public synchronized void addVoucher(Voucher...vouchers) {
        if(vouchers == null)
            return;
        for(Voucher v : vouchers)
            addVoucher(v);
    }
    /**
     * This adds the provided voucher into the transaction,
     * together with a voucher payment of the voucher's amount
     * that is attached to the voucher.
     */
    public synchronized void addVoucher(Voucher v) {
        if(v == null)
            return;
        this.vouchers.add(v);
        // Each voucher adds its own voucher payment of the voucher's amount, with no transaction
        // set until create links it.
        Payment p = new Payment(null, new Date(), PaymentType.VOUCHER, v.getAmount());
        v.setPayment(p);
        payments.add(p);
    }
    /**
     * Automatically adds the given funds to this transaction,
     * as well as the credit payment that is taken in exchange
     * for the funds. If the amount given is positive, it will automatically
     * be adapted to its negative equivalent.
     */
    public synchronized void addFund(float amount) {
        if(amount == 0)
            return;
        // Spending credit is stored as a negative fund, while the matching credit payment gets the
        // positive amount, so -8 or 8 both give a fund of -8 and a payment of 8.
        if(amount > 0)
            amount = -amount;
        User user = getUser();
        // Without a user there is nobody to charge, so neither the fund nor the payment is
        // recorded.
        if(user == null)
            return;
        funds.add(new Fund(user, new Date(), amount));
        addPayment(new Payment(null, new Date(), PaymentType.LANDAREL_CREDIT, Math.abs(amount)));
    }
    /**
     * Adds the given payment to this transaction.
     * If consecutive cash transactions are provided,
     * they will be combined into one entity. Other
     * payment types will remain separate.
     */
    public synchronized void addPayment(Payment payment) {
        if(payment == null || payment.getAmount() == 0)
            return;
        // Cash is merged into the first cash payment already in the list: cash of 10 then cash of
        // 5 leaves one payment of 15. Other types are appended.
        if(payment.getType() == PaymentType.CASH) {
            for(Payment cash : payments) {
                if(cash.getType() == PaymentType.CASH) {
                    cash.setAmount(cash.getAmount()+payment.getAmount());
                    return;
                }
            }
        }
        payments.add(payment);
    }
    /**
     * Returns the amount that the given product has
     * been logged for within this transaction.
     */
    public int getQuantity(Product p) {
        // Returns 0 for a product that is not listed, and for null as well.
        return currentProducts.containsKey(p) ? currentProducts.get(p) : 0;
    }
    /**
     * Returns the rebate that is currently entered
     * for the given product.
     */
    public Rebate getRebate(Product p) {
        return rebateMapping.get(p);
    }
    /**
     * Returns all of the vouchers,
     * or an empty array if there are none.
     */
    public Voucher[] getVouchers() {
        return vouchers.toArray(new Voucher[vouchers.size()]);
    }
    public Rebate[] getRebates() {
        return rebates.toArray(new Rebate[rebates.size()]);
    }
    public Payment[] getPayments() {
        return payments.toArray(new Payment[payments.size()]);
    }
    public Map<Product, Integer> getProducts() {
        return new LinkedHashMap<>(currentProducts);
    }

    /**
     * Returns whether this transaction is
     * currently empty.
     */
    public boolean empty() {
        // Only products count; payments or vouchers alone still make the transaction empty.
        return currentProducts.size() == 0;
    }

    /**
     * Clears all of the payment information
     * from this transaction.
     */
    public synchronized void clearPayments() {
        // Funds are cleared with payments because each fund change came with a credit payment.
        payments.clear();
        funds.clear();
    }
    /**
     * Clears all rabates and vouchers
     * from this transaction.
     */
    public synchronized void clearDiscounts() {
        // Voucher payments stay in the payment list; only the vouchers themselves are dropped.
        vouchers.clear();
        rebates.clear();
        rebateMapping.clear();
    }
    /**
     * Clears all products and  logged data away for this transaction.
     */
    public synchronized void clear() {
        // Resets every field; create calls this after a successful save.
        setUser(null);
        productToPass.clear();
        productToSession.clear();
        currentProducts.clear();
        vouchers.clear();
        rebates.clear();
        rebateMapping.clear();
        payments.clear();
        funds.clear();
    }
    /**
     * Returns whether this transaction contains the given
     * {@link ProductType ProductType}.
     */
    public boolean hasProductType(ProductType type) {
        for(Map.Entry<Product, Integer> entry : currentProducts.entrySet()) {
            // Only products with a positive quantity count, so stored zero or negative quantities
            // are ignored.
            if(entry.getKey().getType() == type)
                if(count(entry.getKey()) > 0)
                    return true;
        }
        return false;
    }
    /**
     * Returns the amount of times that a given product occurs
     * within this transaction.</br>
     * </br>
     * If the given product is null, or it is otherwise missing
     * from the transaction, 0 will be returned.
     *
     * @param product
     *            The product to count
     * @return
     *            The quantity of the given product that is currently
     *            contained within this transaction.
     */
    public int count(Product product) {
        // Same result as getQuantity, using one map lookup.
        Integer i = currentProducts.get(product);
        return i == null ? 0 : i;
    }
    /**
     * This saves all of the current payments, purchased addons, discounts, refunds,
     * products, vouchers, fund changes, etc.
     * All of these changes will be aggregated into the transaction for
     * later reference.
     *
     * @return
     *          The saved transaction, or null if nothing was to be saved
     *          or some part could not be saved.
     * @throws TransactionException
     *          If there are insufficient payments.
     */
    public synchronized Transaction create(AppContext context) throws TransactionException {
        // With no context or no products nothing is built and null is returned.
        if(context == null || currentProducts.isEmpty())
            return null;
        User user = getUser();
        //Value each product sold, 
        //then adjust that total to account
        //for any and all rebates provided.
        float sum = 0f, totalRebate = 0f;
        // Gross total is price times quantity summed; rebates are then subtracted, so products at
        // 10 and 2x5 with a 5 rebate give 20 gross and 15 net.
        for(Map.Entry<Product, Integer> entry : currentProducts.entrySet())
            sum += entry.getKey().getPrice()*entry.getValue();

        for(Rebate rebate : rebates)
            totalRebate += rebate.getAmount();

        // Overpaying is allowed; only paying less than net throws. With net 15, payments of 14
        // throw TransactionException(20, 14).
        float paySum = 0f;
        for(Payment payment : payments)
            paySum += payment.getAmount();

        //Verify that every single element has been paid for,
        //or that the transaction can just not be finished.
        if(paySum < (sum-totalRebate))
            throw new TransactionException(sum, paySum);

        // The transaction stores both the gross sum and the net sum after rebates; the customer
        // user may be null.
        final Transaction transaction = new Transaction(context.terminal(), context.user(), user, new Date(), sum, sum-totalRebate);
        //If the transaction couldn't save, then the entire process
        //will have to end.
        if(!context.db.saveOrUpdate(transaction))
            return null;
        //Ensure that the payments are registered within
        //the configuration.
        for(Payment payment : payments) {
            // Links both ways, setting the payment's transaction and adding it to the
            // transaction's list.
            payment.setTransaction(transaction);
            transaction.getPayments().add(payment);
        }
        //Save all of the newly adapted products to the database
        final List<Product> products = new ArrayList<>(currentProducts.keySet());
        // Products are saved before sales that point at them, and again after the sales are built.
        if(!context.db.saveOrUpdate(products))
            return null;
        //Spread out each product as individual sales elements
        //that the database can interpret.
        List<Sale> sales = new ArrayList<>(currentProducts.size());
        for(Map.Entry<Product, Integer> entry : currentProducts.entrySet()) {
            Product product = entry.getKey();
            float price = product.getPrice();
            // Credit products become one sale for the whole line plus a positive fund of the same
            // value, saved at once outside the funds list.
            if(product.getType() == ProductType.LANDAREL_CREDIT) {
                Sale s = new Sale(user, transaction, product, price*entry.getValue());
                transaction.getSales().add(s);
                sales.add(s);
                context.db.saveOrUpdate(new Fund(user, new Date(), price*entry.getValue()));
            }else {
                // Other products become one sale per unit, so quantity 3 gives three sales at the
                // unit price.
                for(int a = 0; a < entry.getValue(); a++) {
                    Sale s = new Sale(user, transaction, product, price);
                    transaction.getSales().add(s);
                    sales.add(s);
                }
            }
        }
        //Spread out all of the rebates
        for(Rebate rebate : rebates) {
            rebate.setTransaction(transaction);
            transaction.getRebates().add(rebate);
        }
        //Update each of the nested values
        if(!context.db.saveOrUpdate(products)
                || !context.db.saveOrUpdate(sales)
                || !context.db.saveOrUpdate(rebates))
            return null;
        //Spread out each of the vouchers
        for(Voucher v : vouchers) {
            v.setTransaction(transaction);
            transaction.getVouchers().add(v);
        }
        //Save the payments, vouchers, and funds additions
        if(!context.db.saveOrUpdate(payments)
                || !context.db.update(vouchers)
                || !context.db.saveOrUpdate(funds))
            return null;
        List<PurchasedPass> passes = new ArrayList<>();
        List<PurchasedTicket> tickets = new ArrayList<>();
        Map<Product, List<PurchasedPass>> productToPurchasedPass = new HashMap<>();
        Map<Product, List<PurchasedTicket>> productToPurchasedTicket = new HashMap<>();
        // Each unit sale of a pass or ticket product gets its own purchased pass or ticket, tied
        // to the sale and to the pass or session recorded when the product was added.
        for(Sale s : sales) {
            Product p = s.getProduct();
            if(p == null)
                continue;
            switch(p.getType()) {
                case SEASON_PASS:
                    PurchasedPass pass = new PurchasedPass(new Date(), user, s, p, productToPass.get(p));
                    passes.add(pass);
                    List<PurchasedPass> ppLst = productToPurchasedPass.get(p);
                    if(ppLst == null)
                        productToPurchasedPass.put(p, ppLst=new ArrayList<>());
                    ppLst.add(pass);
                    break;
                case SESSION_TICKET:
                    PurchasedTicket ticket = new PurchasedTicket(new Date(), user, s, p, productToSession.get(p));
                    tickets.add(ticket);
                    List<PurchasedTicket> ptLst = productToPurchasedTicket.get(p);
                    if(ptLst == null)
                        productToPurchasedTicket.put(p, ptLst=new ArrayList<>());
                    ptLst.add(ticket);
                    break;
            }
        }
        // The customer is updated only when present; any failed save returns null.
        if((user != null && !context.db.update(user))
                || !context.db.saveOrUpdate(productToPass.values())
                || !context.db.saveOrUpdate(productToSession.values())
                || !context.db.saveOrUpdate(passes)
                || !context.db.saveOrUpdate(tickets))
            return null;
        //Finally, the transaction has completed.
        clear();
        return transaction;
    }
}
