/*
 * Stand-in for the recorder's codec library libopus_processor, which can't be had: the processor
 * that turns a recorder .asr file into an .mp3 beside it. No served package reads the .asr format,
 * so generate writes the .mp3 from the input's bytes as they are.
 */
#ifndef OPUS_PROCESSOR_H
#define OPUS_PROCESSOR_H

typedef struct opus_processor opus_processor;

opus_processor *opus_processor_create(int sample_rate, int channels, int bits_per_sample, int second_generation);
/* 0 when the .mp3 is written; 1 missing or unreadable input, 2 output not writable, 3 cancelled. */
int opus_processor_generate(opus_processor *processor, const char *input_path);
void opus_processor_cancel(opus_processor *processor);
void opus_processor_destroy(opus_processor *processor);

#endif
