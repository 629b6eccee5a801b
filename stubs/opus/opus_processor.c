/*
 * Stand-in for the recorder's codec library libopus_processor (see opus_processor.h): it copies
 * the input into <input without .asr/.ASR>.mp3, a chunk at a time, and stops when cancelled.
 */
#include "opus_processor.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct opus_processor {
    int sample_rate;
    int channels;
    int bits_per_sample;
    int second_generation;
    volatile int cancelled;
};

opus_processor *opus_processor_create(int sample_rate, int channels, int bits_per_sample, int second_generation) {
    if (sample_rate <= 0 || channels <= 0 || bits_per_sample <= 0) {
        return NULL;
    }
    opus_processor *processor = calloc(1, sizeof(opus_processor));
    if (processor != NULL) {
        processor->sample_rate = sample_rate;
        processor->channels = channels;
        processor->bits_per_sample = bits_per_sample;
        processor->second_generation = second_generation;
    }
    return processor;
}

int opus_processor_generate(opus_processor *processor, const char *input_path) {
    size_t length = strlen(input_path);
    char *output_path = malloc(length + 5);
    if (output_path == NULL) {
        return 2;
    }
    strcpy(output_path, input_path);
    if (length > 4 && (strcmp(output_path + length - 4, ".asr") == 0 || strcmp(output_path + length - 4, ".ASR") == 0)) {
        length -= 4;
    }
    strcpy(output_path + length, ".mp3");

    FILE *input = fopen(input_path, "rb");
    if (input == NULL) {
        free(output_path);
        return 1;
    }
    FILE *output = fopen(output_path, "wb");
    if (output == NULL) {
        fclose(input);
        free(output_path);
        return 2;
    }
    char buffer[4096];
    size_t read;
    int code = 0;
    while ((read = fread(buffer, 1, sizeof buffer, input)) > 0) {
        if (processor->cancelled) {
            code = 3;
            break;
        }
        if (fwrite(buffer, 1, read, output) != read) {
            code = 2;
            break;
        }
    }
    if (code == 0 && ferror(input)) {
        code = 1;
    }
    fclose(input);
    fclose(output);
    if (code != 0) {
        remove(output_path);
    }
    free(output_path);
    return code;
}

void opus_processor_cancel(opus_processor *processor) {
    processor->cancelled = 1;
}

void opus_processor_destroy(opus_processor *processor) {
    free(processor);
}
