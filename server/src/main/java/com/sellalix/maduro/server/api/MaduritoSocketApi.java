/*
 * Serves local clients over a TCP socket bound to the loopback address, one Java-serialized
 * request per connection. init() builds a ServerSocketWorker, which binds the socket on the
 * caller's thread, and then hands it to the executor. On the executor the worker accepts
 * connections one after another and passes each to processRequest. processRequest reads a single
 * filtered object: the INFO command is answered with the context's unsupported features, and an
 * Action is dispatched to the visitor, which writes its own reply to the stream. stop() interrupts
 * the worker, which ends the accept loop.
 */
package com.sellalix.maduro.server.api;

import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.exception.MaduroServerException;
import com.sellalix.maduro.server.logging.LoggingUtils;
import com.sellalix.madurocom.net.action.Action;
import com.sellalix.madurocom.net.action.MaduritoResponse;
import com.sellalix.madurocom.net.action.SetUpAction;
import com.sellalix.madurocom.net.api.Visitor;
import com.sellalix.madurocom.net.command.CommandType;

import feign.RetryableException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MaduritoSocketApi {
  protected final Logger log = LoggerFactory.getLogger(MaduritoSocketApi.class);

  /**
   * Deserialization accepts classes from the java.base module and from com.sellalix.madurocom and
   * its subpackages; "!*" rejects every other class.
   */
  private static final ObjectInputFilter REQUEST_FILTER =
          ObjectInputFilter.Config.createFilter("java.base/*;com.sellalix.madurocom.**;!*");

  private final ExecutorService executor;
  private final int port;
  private final MaduroContext context;
  private final Visitor actionVisitor;

  /**
   * Takes the executor as a parameter so the caller decides which thread runs the accept loop.
   */
  public MaduritoSocketApi(ExecutorService executor, int port, MaduroContext context, Visitor actionVisitor) {
    this.executor = executor;
    this.port = port;
    this.context = context;
    this.actionVisitor = actionVisitor;
  }

  @Autowired
  public MaduritoSocketApi(@Value("${maduro.server.port}") int port, MaduroContext context, Visitor actionVisitor) {
    // A single-thread executor gives the blocking accept loop a thread of its own.
    this(Executors.newSingleThreadExecutor(), port, context, actionVisitor);
  }

  public void init() {
    log.info("Starting Madurito Socket API...");
    // The worker constructor binds the port here, so a bind failure is thrown from init() itself
    // rather than lost inside the executor.
    executor.execute(new ServerSocketWorker(port));
  }
  
  public void stop() {
    log.info("Stopping Madurito Socket API...");
    // shutdownNow interrupts the worker. An interrupt during accept() on an NIO channel closes the
    // channel, which ends the loop through the isOpen check.
    executor.shutdownNow();
  }

  private class ServerSocketWorker implements Runnable {
    private final ServerSocketChannel serverSocketChannel;

    public ServerSocketWorker(int port) {
      try {
        serverSocketChannel = ServerSocketChannel.open();
        // Binding to loopback means only processes on the same host can connect.
        serverSocketChannel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        log.info("Started Madurito Socket API");
      } catch (IOException e) {
        throw new RuntimeException("Error starting server socket on port " + port, e);
      }
    }

    @Override
    public void run() {
      serverLoop();
    }

    private void serverLoop() {
      while (!Thread.currentThread().isInterrupted()) {
        // try-with-resources closes each client connection after its single request is handled,
        // and only then is the next connection accepted.
        try (SocketChannel clientSock = serverSocketChannel.accept()) {
          MaduritoSocketApi.this.processRequest(clientSock);
        } catch (IOException e) {
          // A closed channel, for example after an interrupt, ends the loop. Any other I/O error
          // is logged and accepting continues.
          if (!serverSocketChannel.isOpen()) {
            break;
          }
          log.error("Error in server loop", e);
        }
      }
      try {
        // Runs whichever way the loop ends; closing an already closed channel is harmless.
        serverSocketChannel.close();
      } catch (IOException e) {
        log.warn("Error closing server socket", e);
      }
    }
  }

  private void processRequest(SocketChannel client) {
    try (
            var socketOut = new ObjectOutputStream(new BufferedOutputStream(client.socket().getOutputStream()));
            var socketIn = new ObjectInputStream(new BufferedInputStream(client.socket().getInputStream()))
    ) {
      // The filter must be installed before the first readObject for it to apply.
      socketIn.setObjectInputFilter(REQUEST_FILTER);
      var obj = socketIn.readObject();
      if (obj != null) {
        // Any object other than INFO is cast to Action. A non-Action object throws
        // ClassCastException here, which the final catch logs without writing a reply.
        var actionName = isInitInfo(obj) ? CommandType.INFO.name() : ((Action) obj).getName();
        LoggingUtils.logOperation(context.getHwdId(), actionName);
        log.info("Accept from {}", client.socket().getInetAddress());
        if (isInitInfo(obj)) {
          sendInitInfo(socketOut);
        } else if (obj instanceof Action) {
          executeAction((Action<?>) obj, socketOut);
        }
        // The response sits in the BufferedOutputStream until this flush sends it.
        socketOut.flush();
      } else {
        log.warn("Empty request");
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      // Runs after every request, whether it succeeded or failed.
      LoggingUtils.cleanLoggingContext();
    }
  }

  private boolean isInitInfo(Object obj) {
    return obj instanceof CommandType && CommandType.INFO.equals(obj);
  }

  private void sendInitInfo(ObjectOutputStream socketOut) throws IOException {
    socketOut.writeObject(context.unsupportedFeatures());
  }

  private void executeAction(Action<?> action, ObjectOutputStream socketOut) throws Exception {
    if (action != null) {
      // Until an initial configuration exists, only SetUpAction is executed; every other action
      // gets a MaduritoResponse with its flag set to true.
      if (!context.hasInitialConfig() && !(action instanceof SetUpAction)) {
        var msg = "There is no relay configured yet. Please, configure it by using the SETUP command.";
        socketOut.writeObject(new MaduritoResponse(msg, true));
      } else {
        // The action receives the socket stream, so the visitor's handling writes the reply
        // itself.
        action.setOutput(socketOut);
        try {
          action.accept(actionVisitor);
        } catch (MaduroServerException mse) {
          var msg = "Something went wrong executing " + action + " action. Please, review the relay configuration and credentials. Otherwise, check the relay logs for errors and try again later or contact support.";
          log.error(msg, mse);
          socketOut.writeObject(new MaduritoResponse(msg, true));
        } catch (RetryableException e) {
          var msg = "Unable to execute request to maduro API: Connection timed out.";
          log.error(msg, e);
          socketOut.writeObject(new MaduritoResponse(msg, true));
        }
      }
    }
  }
}
