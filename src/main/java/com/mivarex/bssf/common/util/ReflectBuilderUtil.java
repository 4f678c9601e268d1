/*
 * Wraps Java reflection in a fluent agent. A ReflAgent starts from an object or a class name, and
 * each call looks up a public method on the current class and invokes it. The result can be read
 * as an int or a String, or made the target of the next call. Lookup and invocation failures are
 * logged through LogUtil and become a null result instead of an exception.
 */
package com.mivarex.bssf.common.util;

import java.lang.reflect.Method;

public class ReflectBuilderUtil {
    private static final String TAG = "ReflectBuilderUtil";

    /**
     * Chains reflective calls on an object or class; a failed step leaves a null result, which
     * intResult reads as -1.
     */
    public static class ReflAgent {
        private Object mObject;
        private Class<?> mClass;
        private Object mResult;

        public static ReflAgent getObject(Object object) {
            ReflAgent agent = new ReflAgent();
            agent.mObject = object;
            agent.mClass = object == null ? null : object.getClass();
            return agent;
        }

        /**
         * If the class name is unknown, mClass stays null, so every later call yields null and
         * intResult gives -1.
         */
        public static ReflAgent getClass(String className) {
            ReflAgent agent = new ReflAgent();
            try {
                agent.mClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                LogUtil.d(TAG, "getClass " + e);
            }
            return agent;
        }

        /** Argument types are the arguments' runtime classes, for this call and callStatic. */
        public ReflAgent call(String methodName, Object[] args) {
            return call(methodName, types(args), args);
        }

        public ReflAgent call(String methodName, Class<?>[] types, Object... args) {
            mResult = invoke(mObject, methodName, types, args);
            return this;
        }

        /**
         * Passes a null receiver, as Method.invoke needs for a static method.
         */
        public ReflAgent callStatic(String methodName, Object[] args) {
            mResult = invoke(null, methodName, types(args), args);
            return this;
        }

        private static Class<?>[] types(Object[] args) {
            Class<?>[] types = new Class<?>[args == null ? 0 : args.length];
            for (int i = 0; i < types.length; i++) {
                // Each argument must be non-null. getMethod compares these classes exactly, so a
                // method declared with an int parameter is not found from a boxed Integer
                // argument.
                types[i] = args[i].getClass();
            }
            return types;
        }

        /** The last result becomes the object that the next call is made on. */
        public ReflAgent setResultToSelf() {
            mObject = mResult;
            // A null result also clears the class, so the rest of the chain yields null results.
            mClass = mResult == null ? null : mResult.getClass();
            return this;
        }

        public int intResult() {
            return mResult instanceof Integer ? (Integer) mResult : -1;
        }

        public String stringResult() {
            return mResult instanceof String ? (String) mResult : null;
        }

        private Object invoke(Object receiver, String methodName, Class<?>[] types, Object[] args) {
            if (mClass == null) {
                return null;
            }
            try {
                // getMethod sees only public methods, inherited ones included, and it searches the
                // runtime class of the current object.
                Method method = mClass.getMethod(methodName, types);
                return method.invoke(receiver, args);
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                LogUtil.d(TAG, methodName + " " + e);
                return null;
            }
        }
    }
}
