/*
 * Holds the Netty channel and event loop group that concrete transports set during connect,
 * exposing the channel once connected and shutting the group down on close.
 */
package com.e1c.g5rt.debugger.client.connection;

import com.e1c.g5rt.debugger.client.ClientLoggerFactory;

import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;

import java.nio.channels.NotYetConnectedException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public abstract class NettyTransport implements ITransport {

    private static final Logger LOGGER = ClientLoggerFactory.getLogger();

    protected Channel channel;
    protected NioEventLoopGroup group;

    @Override
    public Channel getChannel() {
        // A null channel means connect has not completed, so callers such as send get
        // NotYetConnectedException instead of a null.
        if (channel == null) {
            // have not yet connected
            throw new NotYetConnectedException();
        }
        return channel;
    }

    @Override
    public void close() {
        try {
            if (group != null) {
                //TODO parameterize it
                final int maxTerminationMillis = 10;
                LOGGER.trace("Shutdown netty event loop group called.");
                // The quiet period of 50 and timeout of 100 are in microseconds; termination is
                // then awaited for at most 10 milliseconds, and if the group has not finished by
                // then, close only logs it and returns.
                group.shutdownGracefully(50, 100, TimeUnit.MICROSECONDS);
                LOGGER.trace("Shutdown gracefully called for the netty event loop group.");
                LOGGER.trace("Awaiting termination for {} milliseconds", maxTerminationMillis);
                boolean terminated = group.awaitTermination(maxTerminationMillis, TimeUnit.MILLISECONDS);
                if (terminated) {
                    LOGGER.trace("Netty transport was successfully terminated.");
                } else {
                    LOGGER.debug("Netty transport was not terminated in {} milliseconds", maxTerminationMillis);
                }
            }
        } catch (InterruptedException e) {
            // this exception may be ignored in this case
            LOGGER.debug("Shutdown netty transport was interrupted while awaiting termination, exiting.",
                    e);
        }
    }
}
