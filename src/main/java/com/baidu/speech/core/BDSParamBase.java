/*
 * Each factory fills one subclass, and both toString methods print only the value. A logged
 * message therefore shows param values without their type or class name.
 */
package com.baidu.speech.core;

/**
 * A typed message param: an int, or an object with its class name.
 */
public class BDSParamBase {

    public static BDSIntParam intParam(int value) {
        BDSIntParam param = new BDSIntParam();
        param.iValue = value;
        return param;
    }

    public static BDSObjectParam objectParam(Object value, String className) {
        BDSObjectParam param = new BDSObjectParam();
        param.iValue = value;
        // iClass is stored as given and nothing here checks it against the value's class.
        param.iClass = className;
        return param;
    }

    public static class BDSIntParam extends BDSParamBase {
        public int iValue;

        @Override
        public String toString() {
            return String.valueOf(iValue);
        }
    }

    public static class BDSObjectParam extends BDSParamBase {
        public Object iValue;
        public String iClass;

        @Override
        public String toString() {
            // String.valueOf prints "null" when the object value is null.
            return String.valueOf(iValue);
        }
    }
}
