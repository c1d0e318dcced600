/*
 * Abstract RequestPromise fixed to ChatResponse results, adding no members of its own.
 */
package telbedor.lang.ai.chat;

import telbedor.lang.ai.RequestPromise;

public abstract class ChatFuture extends RequestPromise<ChatResponse>{

}
