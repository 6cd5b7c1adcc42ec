/**
 * The callback that a Timer calls once each time its interval has passed.
 */
interface Timed {

    void tick(Timer timer);

}
