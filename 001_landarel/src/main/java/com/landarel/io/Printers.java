package com.landarel.io;

import com.landarel.awt.PrintServiceDelegate;
import com.landarel.awt.Printer;
import com.landarel.util.Time;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.print.PrintService;
import javax.print.attribute.AttributeSet;

/**
 * Looks up printers, running every {@link PrintService} lookup on a single background thread and waiting
 * for its result.
 */
public class Printers
    {
    /**
     * The single background thread on which every printer lookup runs.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
        {
            final Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });

    /**
     * Looks up the default printer on the background thread.
     * 
     * @return The default {@link Printer}, or {@code null} if there is none or the lookup fails.
     */
    public Printer lookupDefault()
        {
        final Future<Printer> future = executor.submit(() ->
            {
                final PrintService service = PrintServiceDelegate.lookupDefaultPrintService();
                return service == null ? null : new Printer(service);
            });
        while (!future.isDone())
            { Time.sleep(50); }
        try
            {
            return future.get();
            }
        catch (InterruptedException | ExecutionException e)
            {
            e.printStackTrace();
            return null;
            }
        }

    /**
     * Looks up the printer with the given name on the background thread.
     * 
     * @param name The name of the printer to lookup.
     * @return The corresponding {@link Printer}, or {@code null} if there is none or the lookup fails.
     */
    public Printer lookup(final String name)
        {
        final Future<Printer> future = executor.submit(() ->
            {
                final PrintService service = PrintServiceDelegate.lookupPrintService(name);
                return service == null ? null : new Printer(service);
            });
        while (!future.isDone())
            { Time.sleep(50); }
        try
            {
            return future.get();
            }
        catch (InterruptedException | ExecutionException e)
            {
            e.printStackTrace();
            return null;
            }
        }

    /**
     * Looks up all printers on the background thread.
     * 
     * @return The printers found; empty if there are none or the lookup fails.
     */
    public Printer[] lookup()
        {
        final Future<Printer[]> future = executor.submit(() ->
            {
                final PrintService[] services = PrintServiceDelegate.lookupPrintServices();
                if (services == null)
                    { return new Printer[0]; }
                else
                    {
                    final Printer[] printers = new Printer[services.length];
                    for (int i = 0; i < printers.length; ++i)
                        { printers[i] = new Printer(services[i]); }

                    return printers;
                    }
            });
        while (!future.isDone())
            { Time.sleep(50); }
        try
            {
            return future.get();
            }
        catch (InterruptedException | ExecutionException e)
            {
            e.printStackTrace();
            return new Printer[0];
            }
        }

    /**
     * Looks up the printers that support the given attributes on the background thread.
     * 
     * @param set The attributes the printers must support.
     * @return The printers found; empty if there are none or the lookup fails.
     */
    public Printer[] lookup(final AttributeSet set)
        {
        final Future<Printer[]> future = executor.submit(() ->
            {
                final PrintService[] services = PrintServiceDelegate.lookupPrintServices(set);
                if (services == null)
                    { return new Printer[0]; }
                else
                    {
                    final Printer[] printers = new Printer[services.length];
                    for (int i = 0; i < printers.length; ++i)
                        { printers[i] = new Printer(services[i]); }

                    return printers;
                    }
            });
        while (!future.isDone())
            { Time.sleep(50); }
        try
            {
            return future.get();
            }
        catch (InterruptedException | ExecutionException e)
            {
            e.printStackTrace();
            return new Printer[0];
            }
        }
    }
