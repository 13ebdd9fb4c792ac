/*
 * Rewrites classes through ASM so that methods matched by a plugin call the Spy hooks on entry, on
 * normal exit and on thrown exceptions. visitMethod decides this for each method. A matched method
 * gets a hooked body from instrumentMethod, or, if it is native, a wrapper from
 * instrumentNativeMethod that forwards to a prefixed native copy. Class files at version 1.7 or
 * below that match no plugin only get JSR inlining. Each hook call passes the class, method and
 * parameter names, the interface and extension names, the plugin id and the receiver. Native
 * wrappers queue their prefixed originals in pendingMethods, and visitEnd declares them after
 * every method has been visited.
 */
package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.bytecode.MethodEntry;
import com.qihoo.wd.micropatch.advice.AsmTypes;
import com.qihoo.wd.micropatch.advice.Guard;
import com.qihoo.wd.micropatch.advice.InsnGuard;
import com.qihoo.wd.micropatch.advice.TypeNames;
import com.qihoo.wd.micropatch.common.PluginMatchStructure;
import com.qihoo.wd.micropatch.common.StringUtil;
import com.qihoo.wd.micropatch.ipatch.EBlockable;
import com.qihoo.wd.micropatch.ipatch.ExtIPatchPlugin;
import com.qihoo.wd.micropatch.ipatch.IPatchPluginUtil;
import com.qihoo.wd.micropatch.ipatch.hook.HookStage;
import com.qihoo.wd.micropatch.logging.LogFactory;
import com.qihoo.wd.micropatch.logging.Logger;
import com.qihoo.wd.micropatch.spy.Spy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.JSRInlinerAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Holds the class-level names once, so every instrumented method pushes the same strings into its
 * hooks.
 */
public class PatchClassVisitor extends ClassVisitor implements Opcodes {
   /**
    * Queried once per visited method to find the matching plugin, then asked to refresh that
    * plugin after its Spy handler is registered.
    */
   private PluginManager registry;
   private final String javaClassName;
   private final String javaIfacesName;
   private final String javaExtName;
   private final PluginMatchStructure structure;
   private static final Logger logger = LogFactory.getLogger(PatchClassVisitor.class);
   /**
    * MethodEntry items for prefixed native originals. They are added while a native wrapper's body
    * is emitted and read only in visitEnd.
    */
   private final List pendingMethods = new ArrayList();

   public PatchClassVisitor(int asm, ClassVisitor cv, ClassLoader loader, PluginManager registry, PluginMatchStructure structure) {
      super(asm, cv);
      this.registry = registry;
      this.structure = structure;
      // Read once from the shared structure, and visitMethod copies the class name into each
      // per-method clone.
      this.javaClassName = structure.getJavaClassName();
      this.javaIfacesName = structure.getJavaIfacesName();
      this.javaExtName = structure.getJavaExtName();
   }

   /**
    * Looks up Spy.onMethodEnter by reflection on every call and returns null on any failure. Its
    * parameters match what the enter advice pushes: the argument array, then class name, method
    * name, paramsDesc, interfaces name, extension name and plugin id, then this or null.
    */
   public static Method spyEnterMethod() {
      try {
         return Method.getMethod(Spy.class.getMethod("onMethodEnter", Object[].class, String.class, String.class, String.class, String.class, String.class, String.class, Object.class));
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Same lookup for onMethodThrows, whose first parameter is the caught Throwable in place of the
    * argument array.
    */
   public static Method spyThrowsMethod() {
      try {
         return Method.getMethod(Spy.class.getMethod("onMethodThrows", Throwable.class, String.class, String.class, String.class, String.class, String.class, String.class, Object.class));
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * onMethodLeave takes the boxed return value (null for void) ahead of the argument array and
    * the same seven trailing values.
    */
   public static Method spyLeaveMethod() {
      try {
         return Method.getMethod(Spy.class.getMethod("onMethodLeave", Object.class, Object[].class, String.class, String.class, String.class, String.class, String.class, String.class, Object.class));
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Returns a visitor that writes the original body with enter, exit and throws advice woven in,
    * each part only when callState holds its HookStage. JSRInlinerAdapter sits below the advice,
    * so everything it emits has subroutines inlined before reaching the class writer.
    */
   private MethodVisitor instrumentMethod(int access, final String name, final String descriptor, String signature, String[] exceptions, final String paramsDesc, final String pluginId, final HashSet callState) {
      MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
      return new MethodAdviceAdapter(this.api, new JSRInlinerAdapter(mv, access, name, descriptor, signature, exceptions), access, name, descriptor, callState) {
         boolean isStatic = this.isStatic();
         private final Label enterStart = new Label();
         private final Label enterSkip = new Label();
         private final Label spareLabelA = new Label();
         private final Label resumeLabel = new Label();
         private final Label spareLabelB = new Label();
         private final Label throwsEnd = new Label();
         private final Label throwsHandler = new Label();
         private final Label maxsLabel = new Label();
         // Computed once per method from callState, and a stage missing from the set emits no
         // advice for it.
         private final boolean hasEnter = callState.contains(HookStage.ENTER);
         private final boolean hasExit = callState.contains(HookStage.EXIT);
         private final boolean hasThrows = callState.contains(HookStage.THROWS);
         // Local slots allocated in the enter handler and the throws handler. They are -1 until
         // then.
         private int throwableLocal = -1;
         private int throwsLocal = -1;
         // Set once onMethodEnter has run, whether or not enter advice was emitted.
         private boolean enterEmitted = false;
         // Every block of emitted advice runs through this StackAdjuster.
         private final Guard guard = new StackAdjuster(this);
         // Holds every try/catch entry in the order seen, both the method's own and those the
         // advice adds.
         private final ArrayList tryCatchEntries = new ArrayList();

         @Override
         public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
            if (this.enterEmitted && !this.guard.isInverted()) {
               super.visitMethodInsn(opcode, owner, name, desc, isInterface);
               return;
            }

            super.visitMethodInsn(opcode, owner, name, desc, isInterface);
         }

         protected void onMethodEnter() {
            if (!this.hasEnter) {
               // Without enter advice the throws range still needs a start, so resumeLabel is
               // placed where the body begins.
               this.mark(this.resumeLabel);
               this.enterEmitted = true;
            } else {
               this.guard.runGuarded(new Guard.Action() {
                  public void run() {
                     mark(enterStart);
                     // dup keeps a second reference to the argument array below the eight
                     // arguments of the Spy call.
                     loadArgArray();
                     dup();
                     push(PatchClassVisitor.this.javaClassName);
                     push(name);
                     push(paramsDesc);
                     push(PatchClassVisitor.this.javaIfacesName);
                     push(PatchClassVisitor.this.javaExtName);
                     push(pluginId);
                     pushThisOrNull();
                     invokeStatic(AsmTypes.spyType, PatchClassVisitor.spyEnterMethod());
                     // After the call the Spy result sits on top of the kept array. swap brings
                     // the array up before restoreArgsFromArray, and pop then removes one value.
                     swap();
                     restoreArgsFromArray();
                     pop();
                     emitRespondCheck(descriptor);
                     // The normal path jumps over the handler below and resumes the original body.
                     goTo(resumeLabel);
                     // A Throwable from the enter advice lands here, after the range it covers.
                     visitTryCatchBlock(enterStart, enterSkip, enterSkip, AsmTypes.throwableType.getInternalName());
                     mark(enterSkip);
                     throwableLocal = newLocal(AsmTypes.throwableType);
                     storeLocal(throwableLocal);
                     loadLocal(throwableLocal);
                     Method getMessageMethod = new Method("getMessage", "()Ljava/lang/String;");
                     invokeVirtual(AsmTypes.throwableType, getMessageMethod);
                     // The exception is rethrown only if its message starts with the EBlockable
                     // prefix (a null message reads "null"). Otherwise it is swallowed.
                     invokeStatic(AsmTypes.stringType, new Method("valueOf", "(Ljava/lang/Object;)Ljava/lang/String;"));
                     push(EBlockable.getPrefix());
                     invokeVirtual(AsmTypes.stringType, new Method("startsWith", "(Ljava/lang/String;)Z"));
                     // EQ jumps on false, which goes on with the method.
                     ifZCmp(EQ, resumeLabel);
                     loadLocal(throwableLocal);
                     throwException();
                     goTo(resumeLabel);
                     // resumeLabel marks the start of the original body and also the start of the
                     // throws range set in visitMaxs, so exceptions from the enter advice meet
                     // only the handler above.
                     mark(resumeLabel);
                  }
               });
               this.enterEmitted = true;
            }
         }

         protected void onMethodExit(final int opcode) {
            if (!this.hasExit) {
               return;
            }

            // ATHROW exits get no leave advice. When THROWS is hooked, such exceptions can reach
            // the throws handler instead.
            if (this.isAthrow(opcode)) {
               return;
            }
            
            this.guard.runGuarded(new Guard.Action() {
               public void run() {
                  // Leaves a copy of the return value (or null) under the Spy arguments, so the
                  // original value stays on the stack for the return instruction that follows.
                  dupForExit(opcode);
                  loadArgArray();
                  push(PatchClassVisitor.this.javaClassName);
                  push(name);
                  push(paramsDesc);
                  push(PatchClassVisitor.this.javaIfacesName);
                  push(PatchClassVisitor.this.javaExtName);
                  push(pluginId);
                  pushThisOrNull();
                  invokeStatic(AsmTypes.spyType, PatchClassVisitor.spyLeaveMethod());
                  emitRespondCheck(descriptor);
               }
            });
         }

         // Original try/catch blocks are deferred to visitEnd. The THROWS handler is queued after
         // them in visitMaxs, so the method's own catches come first in the exception table.
         @Override
         public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            this.tryCatchEntries.add(new PatchClassVisitor.TryCatchEntry(start, end, handler, type));
         }

         @Override
         public void visitMaxs(int maxStack, int maxLocals) {
            if (!this.hasThrows) {
               super.visitMaxs(maxStack, maxLocals);
            } else {
               // Queued after the deferred original entries, so this handler is listed last in
               // the exception table and the method's own handlers are tried first. It covers
               // everything from the end of the enter advice to throwsEnd, so it also includes the
               // leave advice.
               this.visitTryCatchBlock(this.resumeLabel, this.throwsEnd, this.throwsHandler, AsmTypes.throwableType.getInternalName());
               // throwsEnd is placed after all original code, so the covered range ends before the
               // handler and the handler does not cover its own rethrow.
               this.mark(this.throwsEnd);
               this.guard.runGuarded(new Guard.Action() {
                  public void run() {
                     mark(throwsHandler);
                     throwsLocal = newLocal(AsmTypes.throwableType);
                     storeLocal(throwsLocal);
                     loadLocal(throwsLocal);
                     push(PatchClassVisitor.this.javaClassName);
                     push(name);
                     push(paramsDesc);
                     push(PatchClassVisitor.this.javaIfacesName);
                     push(PatchClassVisitor.this.javaExtName);
                     push(pluginId);
                     pushThisOrNull();
                     invokeStatic(AsmTypes.spyType, PatchClassVisitor.spyThrowsMethod());
                     emitRespondCheck(descriptor);
                     // Unless the response returned or threw, the caught Throwable is rethrown.
                     loadLocal(throwsLocal);
                     throwException();
                  }
               });
               this.mark(this.maxsLabel);
               super.visitMaxs(maxStack, maxLocals);
            }
         }

         @Override
         public void visitEnd() {
            // Replays the deferred entries in insertion order: the enter entry and the method's
            // own entries as they were visited, then the throws entry added in visitMaxs.
            Iterator iterator = this.tryCatchEntries.iterator();

            while(iterator.hasNext()) {
               PatchClassVisitor.TryCatchEntry entry = (PatchClassVisitor.TryCatchEntry)iterator.next();
               super.visitTryCatchBlock(entry.start, entry.end, entry.handler, entry.type);
            }

            super.visitEnd();
         }

         // Example: for a method returning long, LRETURN sees a two-slot value, so dup2 copies
         // both slots before boxing. An object return is copied without boxing, and void pushes
         // null.
         private void dupForExit(int opcode) {
            switch(opcode) {
            case LRETURN:
            case DRETURN:
               this.dup2();
               this.box(Type.getReturnType(this.methodDesc));
               break;
            case ARETURN:
               this.dup();
               break;
            case RETURN:
               this.push((Type)null);
               break;
            // IRETURN and FRETURN land here, where a one-slot primitive is copied and boxed.
            default:
               this.dup();
               this.box(Type.getReturnType(this.methodDesc));
            }

         }

         private boolean isAthrow(int opcode) {
            return opcode == ATHROW;
         }
      };
   }

   // Replaces a native method with a wrapper that calls the prefixed native original.
   private MethodVisitor instrumentNativeMethod(final int access, final String name, final String desc, String signature, String[] exceptions, final String paramsDesc, final String pluginId, final HashSet callState) {
      // Clears ACC_NATIVE so the wrapper can have a body under the original name.
      int wrapperAccess = access & ~ACC_NATIVE;
      // The wrapper keeps the original name, descriptor, signature and exceptions, and only the
      // native flag differs.
      MethodVisitor proxyMethod = super.visitMethod(wrapperAccess, name, desc, signature, exceptions);
      return new MethodAdviceAdapter(this.api, new JSRInlinerAdapter(proxyMethod, wrapperAccess, name, desc, signature, exceptions), wrapperAccess, name, desc, callState) {
         private final Label tryStart = new Label();
         private final Label tryEnd = new Label();
         private final Label endLabel = new Label();
         private final Label handlerLabel = new Label();
         private int localIndex = -1;
         private int exceptionLocal = -1;
         private final Guard guard;
         private final boolean hasEnter;
         private final boolean hasExit;
         private final boolean hasThrows;

         {
            this.guard = new PatchClassVisitor.StackAdjuster(this);
            this.hasEnter = callState.contains(HookStage.ENTER);
            this.hasExit = callState.contains(HookStage.EXIT);
            this.hasThrows = callState.contains(HookStage.THROWS);
         }

         @Override
         public void visitEnd() {
            // A native method whose name already starts with the prefix gets no advice body here.
            if (!name.startsWith(TypeNames.uniquePrefix)) {
               this.guard.runGuarded(new Guard.Action() {
                  public void run() {
                     localIndex = newLocal(AsmTypes.throwableType);
                     mark(tryStart);
                     loadArgArray();
                     dup();
                     push(PatchClassVisitor.this.javaClassName);
                     push(name);
                     push(paramsDesc);
                     push(PatchClassVisitor.this.javaIfacesName);
                     push(PatchClassVisitor.this.javaExtName);
                     push(pluginId);
                     pushThisOrNull();
                     invokeStatic(AsmTypes.spyType, PatchClassVisitor.spyEnterMethod());
                     // Same argument hand-off as the enter advice in instrumentMethod: the kept
                     // array is brought up for restoreArgsFromArray.
                     swap();
                     restoreArgsFromArray();
                     pop();
                     emitRespondCheck(desc);
                     // The wrapper calls the native original under the prefixed name with the same
                     // access flags and descriptor, so the prefix followed by the method name
                     // gives the target.
                     String originalMethodName = TypeNames.uniquePrefix + name;
                     MethodEntry originalMethod = new MethodEntry(access, originalMethodName, desc);
                     String internalClassName = TypeNames.toInternalName(PatchClassVisitor.this.javaClassName);
                     // The receiver is loaded first for instance methods, then the arguments in
                     // declared order.
                     if (!isStatic()) {
                        loadThis();
                     }

                     loadArgs();
                     if (isStatic()) {
                        mv.visitMethodInsn(INVOKESTATIC, internalClassName, originalMethod.getName(), originalMethod.getDescriptor(), false);
                     } else {
                        // INVOKESPECIAL calls the private prefixed method directly on this without
                        // virtual dispatch.
                        mv.visitMethodInsn(INVOKESPECIAL, internalClassName, originalMethod.getName(), originalMethod.getDescriptor(), false);
                     }

                     // Queued so that the class's visitEnd declares this prefixed method after all
                     // methods are visited.
                     PatchClassVisitor.this.pendingMethods.add(originalMethod);
                     if (hasExit) {
                        // Copies the return value so the leave advice can take it while the
                        // original stays for returnValue.
                        dupReturnValue(Type.getReturnType(desc));
                        loadArgArray();
                        push(PatchClassVisitor.this.javaClassName);
                        push(name);
                        push(paramsDesc);
                        push(PatchClassVisitor.this.javaIfacesName);
                        push(PatchClassVisitor.this.javaExtName);
                        push(pluginId);
                        pushThisOrNull();
                        invokeStatic(AsmTypes.spyType, PatchClassVisitor.spyLeaveMethod());
                        emitRespondBranch(desc, true);
                     }

                     // tryEnd falls just past the return, so the covered range holds the enter
                     // advice, the native call and the leave advice.
                     returnValue();
                     mark(tryEnd);
                     mark(handlerLabel);
                     exceptionLocal = newLocal(AsmTypes.throwableType);
                     storeLocal(exceptionLocal);
                     // The result of onMethodThrows is dropped here, and the caught Throwable is
                     // rethrown either way.
                     if (hasThrows) {
                        loadLocal(exceptionLocal);
                        push(PatchClassVisitor.this.javaClassName);
                        push(name);
                        push(paramsDesc);
                        push(PatchClassVisitor.this.javaIfacesName);
                        push(PatchClassVisitor.this.javaExtName);
                        push(pluginId);
                        pushThisOrNull();
                        invokeStatic(AsmTypes.spyType, PatchClassVisitor.spyThrowsMethod());
                        pop();
                     }

                     loadLocal(exceptionLocal);
                     throwException();
                     if (Type.getReturnType(desc).getSort() != Type.VOID) {
                        mv.visitInsn(ACONST_NULL);
                        mv.visitInsn(ARETURN);
                     } else {
                        mv.visitInsn(RETURN);
                     }

                     visitTryCatchBlock(tryStart, tryEnd, handlerLabel, AsmTypes.throwableType.getInternalName());
                     mark(endLabel);
                  }
               });
            }

            super.visitLocalVariable("t", AsmTypes.throwableType.getDescriptor(), null, this.handlerLabel, this.endLabel, this.localIndex);
            super.visitEnd();
         }
      };
   }

   @Override
   public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
      // paramsDesc is the comma-joined argument class names. It is used both for plugin matching
      // and as the paramsDesc passed to every hook.
      String[] argsClassName = TypeNames.argumentClassNames(descriptor);
      String paramsDesc = StringUtil.join(",", Arrays.asList(argsClassName));
      // A clone per method, so setting the method name and params leaves the class-wide structure
      // unchanged for later methods.
      PluginMatchStructure methodStructure = this.structure.clone();
      methodStructure.setJavaClassName(this.javaClassName);
      methodStructure.setJavaMethodName(methodName);
      methodStructure.setJavaParamsDescriptor(paramsDesc);
      boolean instrument = false;
      // Class files at version 51 or lower are always rewritten, and with no plugin they only pass
      // through JSRInlinerAdapter, which replaces JSR/RET subroutines with inline code. Example:
      // major 50 with no plugin takes the JSR-only path, while major 52 with no plugin is returned
      // unchanged.
      if (this.structure.getClassInfo().major <= V1_7) {
         instrument = true;
      }

      ExtIPatchPlugin plugin = this.registry.findPluginForStructure(methodStructure);
      if (plugin != null) {
         instrument = true;
      }

      if (!instrument) {
         return super.visitMethod(access, methodName, descriptor, signature, exceptions);
      } else {
         // An empty callState and an empty pluginId mean that no plugin matched, and both are
         // replaced only when one did.
         HashSet callState = new HashSet();
         String pluginId = "";
         if (plugin != null) {
            callState = plugin.getCallState(methodStructure);
            pluginId = plugin.getPluginId();
            // Registers a Spy handler for this plugin id and method structure before the body is
            // rewritten.
            Spy.addHandler(pluginId, PatchSpyHandler.create(plugin.getPluginId(), plugin, methodStructure));

            // Refresh failures are swallowed, so the method is still instrumented.
            try {
               this.registry.refreshPlugin(pluginId);
            } catch (Throwable ignored) {
            }
         }

         if (pluginId.equals("")) {
            MethodVisitor mv = super.visitMethod(access, methodName, descriptor, signature, exceptions);
            return new JSRInlinerAdapter(mv, access, methodName, descriptor, signature, exceptions);
         } else if ((access & ACC_NATIVE) != 0) {
            // On Java 5 a native method keeps its original declaration. Elsewhere it gets a
            // wrapper.
            return IPatchPluginUtil.JavaVersionCheck.isJava5() ? super.visitMethod(access, methodName, descriptor, signature, exceptions) : this.instrumentNativeMethod(access, methodName, descriptor, signature, exceptions, paramsDesc, pluginId, callState);
         } else {
            return this.instrumentMethod(access, methodName, descriptor, signature, exceptions, paramsDesc, pluginId, callState);
         }
      }
   }

   // Declares the prefixed private final native originals that the wrappers call.
   @Override
   public void visitEnd() {
      // The list is empty when no native method was wrapped, and then only the class end is
      // forwarded.
      if (this.pendingMethods != null && this.pendingMethods.size() != 0) {
         Iterator iterator = this.pendingMethods.iterator();

         while(iterator.hasNext()) {
            MethodEntry method = (MethodEntry)iterator.next();
            boolean isStatic = (method.access & ACC_STATIC) != 0;
            // ACC_STATIC is copied from the wrapped method so the static or special call in the
            // wrapper matches.
            int access = ACC_PRIVATE | ACC_FINAL | ACC_NATIVE;
            access |= isStatic ? ACC_STATIC : 0;
            // Written to the next visitor directly, bypassing this class's visitMethod, so the
            // declarations are not matched or instrumented again.
            MethodVisitor mv = this.cv.visitMethod(access, method.getName(), method.getDescriptor(), null, null);
            mv.visitEnd();
         }
      }

      super.visitEnd();
   }

   /**
    * Plain holder for one visitTryCatchBlock call, so the call can be replayed later in visitEnd.
    */
   private static class TryCatchEntry {
      final Label start;
      final Label end;
      final Label handler;
      final String type;

      TryCatchEntry(Label start, Label end, Label handler, String type) {
         this.start = start;
         this.end = end;
         this.handler = handler;
         this.type = type;
      }
   }

   /**
    * Each array pushes an int constant and pops it again, so both sequences leave the stack and
    * locals unchanged. InsnGuard receives them as its two instruction patterns.
    */
   class StackAdjuster extends InsnGuard {
      StackAdjuster(AdviceAdapter mv) {
         super(mv, new int[]{ICONST_2, POP}, new int[]{ICONST_3, POP});
      }
   }

}
