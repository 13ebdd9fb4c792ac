package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.advice.AsmTypes;
import com.qihoo.wd.micropatch.spy.Spy;

import java.util.HashSet;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Bytecode helpers for advice: packing arguments into an array, and acting on a returned Ret
 * object's "state" field (1 returns "respond", 2 throws it, anything else continues).
 */
public class MethodAdviceAdapter extends AdviceAdapter implements AsmTypes, Opcodes {
    private final Type[] argTypes;

    protected MethodAdviceAdapter(
            int api, MethodVisitor methodVisitor,
            int access, String name, String descriptor,
            HashSet<Type> callState) {
        super(api, methodVisitor, access, name, descriptor);
        this.argTypes = Type.getArgumentTypes(descriptor);
    }
    protected final void pushNull() {
        push((Type) null);
    }
    protected final boolean isStatic() {
        return (methodAccess & ACC_STATIC) != 0;
    }
    protected final void pushThisOrNull() {
        if (isStatic()) {
            pushNull();
        } else {
            loadThis();
        }
    }
    /**
     * Leaves an Object[] on the stack and returns its length. For instance methods, this is at
     * index 0 and the arguments are shifted by one. For example, an instance method (int, String)
     * gives length 3: [this, Integer, String].
     */
    public int loadArgsArray() {
        Type[] argTypes = getArgumentTypes();
        Type arrayType = Type.getObjectType("java/lang/Object"); // array element type
        int argCount = argTypes.length;
        boolean isStatic = isStatic();
        // Add 1 more element for "this" if it's an instance method.
        if (!isStatic) {
            push(argCount + 1); // "Pushes an int constant onto the operand stack."
        }
        else {
            push(argCount);
        }
        newArray(arrayType); // Object[]
        if (!isStatic) {
            dup(); // Object[], Object[]
            push(0); // Object[], Object[], 0
            mv.visitVarInsn(ALOAD, 0); // Object[], Object[], 0, this
            mv.visitInsn(Opcodes.AASTORE); // Object[] // store "this" at array index 0 // pops 3 values off the stack
        }
        // Populate array from arguments
        for (int arg = 0; arg < argCount; arg++) {
            Type argType = argTypes[arg];
            dup(); // Object[], Object[]
            // Calculate array index based on whether this is a static method (0) or not (this==0)
            if (!isStatic) {
                push(arg + 1); // Object[], Object[], arrayPosition
            }
            else {
                push(arg);
            }
            loadArg(arg); // Object[], Object[], arrayPosition, arg
            box(argType); // Object[], Object[], arrayPosition, argBoxed
            arrayStore(arrayType); // Object[]
        }
        return (isStatic ? argTypes.length : argTypes.length + 1);
    }

    /**
     * Copies the value about to be returned as an Object for the leave handler and keeps the
     * original underneath. Void pushes null instead. Long and double take two slots, hence dup2.
     */
    protected void dupReturnValue(Type returnType) {
        switch (returnType.getSort()) {
            case Type.VOID:
                pushNull();
                break;
            case Type.DOUBLE:
            case Type.LONG:
                dup2();
                box(Type.getReturnType(methodDesc));
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                dup();
                break;
            default:
                dup();
                box(Type.getReturnType(methodDesc));
        }
    }

    /**
     * Expects an Object on the stack, converts it to the method's return type and emits the
     * matching return opcode.
     */
    protected final void emitReturn(Type returnType) {
        switch (returnType.getSort()) {
            case Type.VOID:
                pop(); // return is null (don't use it since it's void anyway)
                mv.visitInsn(RETURN);
                break;
            case Type.BYTE:
            case Type.BOOLEAN:
            case Type.SHORT:
            case Type.CHAR:
            case Type.INT:
                unbox(returnType);
                returnValue();
                break;
            case Type.DOUBLE:
                unbox(returnType);
                mv.visitInsn(Opcodes.DRETURN);
                break;
            case Type.FLOAT:
                unbox(returnType);
                mv.visitInsn(Opcodes.FRETURN);
                break;
            case Type.LONG:
                unbox(returnType);
                mv.visitInsn(Opcodes.LRETURN);
                break;
            default:
                checkCast(returnType);
                unbox(returnType);
                mv.visitInsn(Opcodes.ARETURN);
        }
    }

    /**
     * Same as emitReturn, except that reference types get no separate checkCast before unbox.
     */
    private void emitReturnUnboxed(Type returnType) {
        switch (returnType.getSort()) {
            case Type.VOID:
                pop(); // return is null (don't use it since it's void anyway)
                mv.visitInsn(RETURN);
                break;
            case Type.BYTE:
            case Type.BOOLEAN:
            case Type.SHORT:
            case Type.CHAR:
            case Type.INT:
                unbox(returnType);
                returnValue();
                break;
            case Type.DOUBLE:
                unbox(returnType);
                mv.visitInsn(Opcodes.DRETURN);
                break;
            case Type.FLOAT:
                unbox(returnType);
                mv.visitInsn(Opcodes.FRETURN);
                break;
            case Type.LONG:
                unbox(returnType);
                mv.visitInsn(Opcodes.LRETURN);
                break;
            default:
                unbox(returnType);
                mv.visitInsn(Opcodes.ARETURN);
        }
    }
    protected final void visitOwnerField(int opcode, Type type, String fname, Type ftype) {
        super.visitFieldInsn(opcode, type.getInternalName(), fname, ftype.getDescriptor());
    }
    /**
     * accepts array on top of the stack and restores the arguments from it
     */
    protected final void restoreArgsFromArray( ) {
        // Restore args
        for (int i=0;i<argTypes.length;++i){
            dup();
            push(i);
            arrayLoad(objectType);
            unbox(argTypes[i]);
            storeArg(i);
        }
    }
    public void visitLineNumber(int line, Label start) {
        super.visitLineNumber(line, start);
    }

    protected final void emitRespondCheck(String methodDesc) {
        emitRespondBranch(methodDesc, false);
    }

    /**
     * Removes the original return value lying under the Ret on top. For long and double, the stack
     * goes [val(2 slots), Ret] → dupX2 → [Ret, val, Ret] → pop → [Ret, val] → pop2 → [Ret].
     */
    protected final void dropReturnValue(Type returnType) {
        switch (returnType.getSort()) {
            case Type.VOID:
                /* nothing on JVM */
                break;
            case Type.DOUBLE:
            case Type.LONG:
                dupX2();
                pop();
                pop2();
                break;
            default:
                swap();
                pop();
        }
    }

    /**
     * Expects a Ret on top, with the original return value under it when dropReturnValue is true.
     * At returnNow the copied state int is still on the stack, hence the pop; threwException and
     * notRespond see only the Ret.
     */
    protected final void emitRespondBranch(String methodDesc, boolean dropReturnValue) {
        // before returning, need check if need direct return
        Label threwException = new Label(),
                returnNow = new Label(),
                notRespond = new Label();

        dup(); // Ret, Ret
        // Check ret state
        visitOwnerField(GETFIELD, retType, "state", intType); // Ret, int state
        dup(); // Ret, int state, state
        push(Spy.Ret.RET_STATE_RETURN); // state 1: return
        ifICmp(EQ, returnNow); // if state == 1 goto returnNow
        push(Spy.Ret.RET_STATE_THROWS); // state 2: throw
        ifICmp(EQ, threwException); // if state == 2 goto threwException
        goTo(notRespond); // otherwise go on with the regular method
        // Return immediately the spied-method ignoring its return value (JVM will discard it)
        mark(returnNow);
        pop();
        // We *discard* the returned value ... we'll return the respond value
        Type returnType = Type.getReturnType(methodDesc);
        if (dropReturnValue) {
            dropReturnValue(returnType);
        }
        // Return the respond value
        visitOwnerField(GETFIELD, retType, "respond", objectType);
        // Unboxes "respond" to the method's return type, so it must be a matching wrapper or
        // reference.
        emitReturnUnboxed(returnType);
        mark(threwException);
        if (dropReturnValue) {
            dropReturnValue(returnType);
        }
        // Throw the throwable respond
        visitOwnerField(GETFIELD, retType, "respond", objectType);
        checkCast(throwableType);
        throwException(); // return will be discarded since we're throwing an exception
        mark(notRespond);
        pop();
    }

    /**
     * Same branching as emitRespondBranch, but the fall-through path also ends the method instead
     * of continuing with its body: null is returned for reference types, zero for primitives,
     * and a plain return is used for void.
     */
    protected final void emitRespondBranchWithReturn(String methodDesc, boolean dropReturnValue) {
        // before returning, need check if need direct return
        Label threwException = new Label(),
                returnNow = new Label(),
                notRespond = new Label();

        dup(); // Ret, Ret
        // Check ret state
        visitOwnerField(GETFIELD, retType, "state", intType); // Ret, int state
        dup(); // Ret, int state, state
        push(Spy.Ret.RET_STATE_RETURN); // state 1: return
        ifICmp(EQ, returnNow); // if state == 1 goto returnNow
        push(Spy.Ret.RET_STATE_THROWS); // state 2: throw
        ifICmp(EQ, threwException); // if state == 2 goto threwException
        goTo(notRespond); // otherwise go on with the regular method
        // Return immediately the spied-method ignoring its return value (JVM will discard it)
        mark(returnNow);
        pop();
        // We *discard* the returned value ... we'll return the respond value
        Type returnType = Type.getReturnType(methodDesc);
        if (dropReturnValue) {
            dropReturnValue(returnType);
        }
        // Return the respond value
        visitOwnerField(GETFIELD, retType, "respond", objectType);
        emitReturnUnboxed(returnType);
        mark(threwException);
        if (dropReturnValue) {
            dropReturnValue(returnType);
        }
        // Throw the throwable respond
        visitOwnerField(GETFIELD, retType, "respond", objectType);
        checkCast(throwableType);
        throwException(); // return will be discarded since we're throwing an exception
        mark(notRespond);
        pop();
        Type type = Type.getReturnType(methodDesc);
        if (type.getSort() >= Type.ARRAY) {
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ARETURN);
        }
        else if (type.getSort() != Type.VOID) {
            // A zero of the primitive return type, with its own return opcode.
            push(0);
            cast(Type.INT_TYPE, type);
            mv.visitInsn(type.getOpcode(IRETURN));
        }
        else {
            mv.visitInsn(RETURN);
        }
    }

    protected final void emitThrowCheck(String methodDesc, boolean dropReturnValue) {
        Label throwNow = new Label();
        Label acceptThrow = new Label();
        Label throwEx = new Label();
        // Casts the top value to the blockable type and throws it unconditionally.
        checkCast(blockableType);
        throwException();
    }

}
