/*
 * Unchecked exception that DTC throws when an operation needs an open native connection.
 */
package com.melraro.channel;

public class ChannelNotOpenException extends RuntimeException {
}
