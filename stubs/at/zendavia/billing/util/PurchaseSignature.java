/*
 * Stand-in for the store's signature of a purchase. The store stand-in signs nothing, so no
 * instance is ever made; the type is only handed on.
 */
package at.zendavia.billing.util;

public final class PurchaseSignature {
}
