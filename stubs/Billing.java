/**
 * Stand-in for the phone operator's billing service (paid points bought by SMS), which these
 * machines lack. It is not the real service: it answers every request unpaid, so the game shows
 * its refusal and grants nothing.
 */
public class Billing {
    /** The service the game asks. */
    public static Billing service = new Billing();

    /** Asks to pay for the paid point of this event; always unpaid. */
    public boolean pay(int event) {
        return false;
    }
}
