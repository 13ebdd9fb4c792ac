/*
 * Brackets emitted code with a start opcode sequence and a matching end sequence, and recognises
 * those sequences again in an opcode stream. runGuarded writes the start sequence through the
 * AdviceAdapter, runs the action, then writes the end sequence even if the action throws. feed
 * matches incoming opcodes against the start sequence while not inverted and against the end
 * sequence while inverted, flipping the flag on each complete match.
 */
package com.qihoo.wd.micropatch.advice;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * 在动作前后插入成对的指令序列，并通过 feed 跟踪已出现的指令序列以切换状态
 */
public class InsnGuard implements Guard, Opcodes {

    private final int[] sequence;
    private final int[] invertedSequence;
    private final AdviceAdapter adapter;
    private int position = 0;
    private boolean inverted;

    public InsnGuard(AdviceAdapter adapter, int[] sequence, int[] invertedSequence) {
        if (null == sequence || null == invertedSequence || sequence.length != invertedSequence.length) {
            throw new IllegalArgumentException();
        }
        this.adapter = adapter;
        this.sequence = sequence;
        this.invertedSequence = invertedSequence;
    }

    @Override
    public void feed(int opcode) {
        int[] seq = this.isInverted() ? this.invertedSequence : this.sequence;
        if (position >= seq.length || seq[position] != opcode) {
            reset();
            // The opcode may begin the sequence again.
            if (seq[0] != opcode) {
                return;
            }
        }
        // Example with sequence {NOP, NOP}: feeding NOP then NOP reaches position 2, so inverted
        // becomes true and the end sequence is the one matched next.
        if (++position == seq.length) {
            this.inverted = !inverted;
            reset();
        }
    }

    private void reset() {
        this.position = 0;
    }

    private void emit(int opcode) {
        adapter.visitInsn(opcode);
    }

    private void emitSequence() {
        for (int insn : sequence) {
            emit(insn);
        }
    }

    private void emitInvertedSequence() {
        for (int insn : invertedSequence) {
            emit(insn);
        }
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public void runGuarded(Action action) {
        emitSequence();
        try {
            action.run();
        } finally {
            emitInvertedSequence();
        }
    }
}
