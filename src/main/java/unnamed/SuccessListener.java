package unnamed;

import java.util.function.Consumer;

// What a task calls on success: hands on to the reply.
public final class SuccessListener implements Consumer<Object> {
    public final SuccessReply reply;

    public SuccessListener(SuccessReply reply) {
        this.reply = reply;
    }

    @Override
    public void accept(Object result) {
        reply.accept(result);
    }
}
