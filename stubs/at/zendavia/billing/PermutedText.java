/*
 * Stand-in for the seller's public key holder. It holds no key: only text as long as the
 * replacement table in BillingManager needs (it writes up to index 391). The billing stand-in
 * verifies nothing with it.
 */
package at.zendavia.billing;

final class PermutedText {

    @Override
    public String toString() {
        return "-".repeat(392);
    }
}
