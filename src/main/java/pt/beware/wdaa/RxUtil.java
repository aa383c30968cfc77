/*
 * Shared, stateless RxJava 1 function objects for validating input. They check email and phone
 * patterns and non-empty text, combine three or four Boolean flags with a logical AND, and invert
 * a flag. One more takes two values and always yields null. Each one is a single static instance
 * that any number of streams can reuse.
 */
package pt.beware.wdaa;

import android.util.Patterns;

import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Func3;
import rx.functions.Func4;

public final class RxUtil {

    public static final Func1<CharSequence, Boolean> FUNC_VALID_EMAIL = new Func1<CharSequence, Boolean>() {
        @Override
        public Boolean call(final CharSequence s) {
            // matches() requires the whole text to fit the Android email pattern, so an address
            // with extra text around it fails.
            return Patterns.EMAIL_ADDRESS.matcher(s).matches();
        }
    };

    public static final Func1<CharSequence, Boolean> FUNC_VALID_PHONE = new Func1<CharSequence, Boolean>() {
        @Override
        public Boolean call(final CharSequence s) {
            return Patterns.PHONE.matcher(s).matches();
        }
    };

    public static final Func3<Boolean, Boolean, Boolean, Boolean> AND_3 = new Func3<Boolean, Boolean, Boolean, Boolean>() {
        @Override
        public Boolean call(final Boolean b1, final Boolean b2, final Boolean b3) {
            // The arguments are unboxed, so a null flag throws NullPointerException. Because &&
            // stops at the first false, a null after a false is never unboxed.
            return b1 && b2 && b3;
        }
    };
    public static final Func4<Boolean, Boolean, Boolean, Boolean, Boolean> AND_4 = new Func4<Boolean, Boolean, Boolean, Boolean, Boolean>() {
        @Override
        public Boolean call(final Boolean b1, final Boolean b2, final Boolean b3, final Boolean b4) {
            return b1 && b2 && b3 && b4;
        }
    };
    public static final Func1<CharSequence, Boolean> FUNC_STRING_NOT_EMPTY = new Func1<CharSequence, Boolean>() {
        @Override
        public Boolean call(final CharSequence charSequence) {
            // Only the length is checked, so text made only of spaces counts as non-empty.
            return charSequence.length() > 0;
        }
    };
    public static final Func1<Boolean, Boolean> FUNC_INVERT_BOOL = new Func1<Boolean, Boolean>() {
        @Override
        public Boolean call(final Boolean aBoolean) {
            // Unboxing means a null input throws, not returning true.
            return !aBoolean;
        }
    };
    public static final Func2<Void, Boolean, Void> FUNC_RET_NULL_2 = new Func2<Void, Boolean, Void>() {
        @Override
        public Void call(final Void aVoid, final Boolean aBoolean) {
            // Both inputs are ignored, so the result is null whatever they are.
            return null;
        }
    };

    private RxUtil() { }
}
