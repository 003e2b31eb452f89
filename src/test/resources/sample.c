/* Test data: built with gcc -g -O1 by the tests (TestElf). */
#include <stdint.h>

typedef struct {
    uint8_t x;
    uint16_t y;
} Point;

typedef struct {
    uint32_t mode : 3;
    uint32_t level : 5;
    uint32_t flags : 12;
    Point origin;
    const char *label;
} Config;

union Word {
    uint32_t u32;
    uint8_t bytes[4];
};

enum Color { RED, GREEN, BLUE };

Config config = { 1, 2, 3, { 4, 5 }, "cfg" };
union Word word;
enum Color color = GREEN;
int *counter_ptr;
uint16_t samples[250];
uint8_t matrix[4][128];
static const int scale = 3; /* folded into add(): optimized out */

__attribute__((noinline)) int add(int a, int b)
{
    return a + b * scale;
}

__attribute__((noinline)) void reset(Config *c, uint8_t value)
{
    c->mode = value;
}

int main(void)
{
    reset(&config, 2);
    return add(color, samples[1]) + matrix[1][2] + word.bytes[0];
}
